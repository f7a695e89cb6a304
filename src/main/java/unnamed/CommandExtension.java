/*
 * Maps command kinds to and from their wire names and serializes a <command> element that carries
 * the name in its type attribute. parseType turns a received type string into a CommandType. The
 * enum's toString produces the same camelCase names, so a type written by toXmlString parses back
 * to the same constant. An optional body becomes the element content; without one the element
 * closes itself.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class CommandExtension implements PacketExtension {

    private CommandType type;
    private String body;

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    /**
     * Matching ignores case, so "JOINGROUP" gives JOIN_GROUP. Concatenating with "" turns a null
     * argument into the text "null", which matches nothing, so both null and unknown strings
     * return null instead of throwing.
     */
    public static CommandType parseType(String strType) {
        if (("" + strType).equalsIgnoreCase("updateGroup")) {
            return CommandType.UPDATE_GROUP;
        } else if (("" + strType).equalsIgnoreCase("updateBroadcastList")) {
            return CommandType.UPDATE_BROADCAST_LIST;
        } else if (("" + strType).equalsIgnoreCase("updateBlocklist")) {
            return CommandType.UPDATE_BLOCKLIST;
        } else if (("" + strType).equalsIgnoreCase("updatePermission")) {
            return CommandType.UPDATE_PERMISSION;
        } else if (("" + strType).equalsIgnoreCase("joinGroup")) {
            return CommandType.JOIN_GROUP;
        } else if (("" + strType).equalsIgnoreCase("leaveGroup")) {
            return CommandType.LEAVE_GROUP;
        } else if (("" + strType).equalsIgnoreCase("updateExtra")) {
            return CommandType.UPDATE_EXTRA;
        } else if (("" + strType).equalsIgnoreCase("updatePhonebook")) {
            return CommandType.UPDATE_PHONEBOOK;
        } else if (("" + strType).equalsIgnoreCase("updateAvatar")) {
            return CommandType.UPDATE_AVATAR;
        } else if (("" + strType).equalsIgnoreCase("logout")) {
            return CommandType.LOGOUT;
        }
        return null;
    }

    /**
     * A null body leaves the field at its default of null.
     */
    public CommandExtension(CommandType type, String body) {
        this.type = type;
        if (body != null) {
            this.body = body;
        }
    }

    public CommandType getType() {
        return type;
    }

    /**
     * When Emptiness.isEmpty(body) holds, the element closes itself: UPDATE_AVATAR with no body
     * gives <command xmlns = '...' type='updateAvatar'/>. A body is appended unescaped and must
     * already be valid XML.
     */
    public String toXmlString() {
        return "<command xmlns = '" + getNamespace() + "' " + "type='" +
                (type == null ? null : type.toString()) + (Emptiness.isEmpty(body) ? "'/>"
                : ("'>" + body + "</command>")
        );
    }

    @Override
    public String getElementName() {
        return "command";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public enum CommandType {
        UPDATE_GROUP, UPDATE_BLOCKLIST, UPDATE_BROADCAST_LIST, UPDATE_PERMISSION, JOIN_GROUP, LEAVE_GROUP, UPDATE_EXTRA, UPDATE_PHONEBOOK, UPDATE_AVATAR, LOGOUT;

        /**
         * Each constant maps to the camelCase name that parseType expects. A constant added to the
         * enum without a case here would return null.
         */
        @Override
        public String toString() {
            String s = null;
            switch (this) {
                case UPDATE_GROUP:
                    s = "updateGroup";
                    break;
                case UPDATE_BLOCKLIST:
                    s = "updateBlocklist";
                    break;
                case UPDATE_BROADCAST_LIST:
                    s = "updateBroadcastList";
                    break;
                case UPDATE_PERMISSION:
                    s = "updatePermission";
                    break;
                case JOIN_GROUP:
                    s = "joinGroup";
                    break;
                case LEAVE_GROUP:
                    s = "leaveGroup";
                    break;
                case UPDATE_EXTRA:
                    s = "updateExtra";
                    break;
                case UPDATE_PHONEBOOK:
                    s = "updatePhonebook";
                    break;
                case UPDATE_AVATAR:
                    s = "updateAvatar";
                    break;
                case LOGOUT:
                    s = "logout";
                    break;
            }
            return s;
        }
    }
}
