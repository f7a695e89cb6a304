/*
 * Serializes a read-conversation element that names a target, says whether it is a group, and
 * gives the last message id. The constructor sets the immutable fields once, and buildXml reads
 * them, wrapping each escaped value in a child element named by the static key getters. toXML and
 * toString both produce the namespaced form, while buildXml(false) leaves out the xmlns attribute.
 * The Companion instance exposes the same key getters through an object.
 */
package unnamed;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Reports a 1:1 or group conversation as read up to a given message.
 */
public final class ReadConversationExtension implements ExtensionElement {

    /**
     * Each method forwards to the matching static getter, so the keys are defined in one place:
     * the constants below.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getElementNameKey() {
            return ReadConversationExtension.getElementNameKey();
        }

        public final String getTargetKey() {
            return ReadConversationExtension.getTargetKey();
        }

        public final String getIsGroupKey() {
            return ReadConversationExtension.getIsGroupKey();
        }

        public final String getLastMsgIdKey() {
            return ReadConversationExtension.getLastMsgIdKey();
        }
    }

    private static final String ELEMENT_NAME = "read-conversation";
    private static final String TARGET_KEY = "target";
    private static final String IS_GROUP_KEY = "isGroup";
    private static final String LAST_MSG_ID_KEY = "lastMsgId";
    /**
     * Single shared instance; its private constructor allows no others.
     */
    public static final Companion Companion = new Companion();
    private final String target;
    private final String lastMsgId;
    private final boolean isGroup;

    public ReadConversationExtension(String target, String lastMsgId, boolean isGroup) {
        this.target = target;
        this.lastMsgId = lastMsgId;
        this.isGroup = isGroup;
    }

    public final String getTarget() {
        return this.target;
    }

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public final String getLastMsgId() {
        return this.lastMsgId;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String buildXml() {
        return buildXml(true);
    }

    /**
     * Builds each part in its own StringBuilder and appends it to sb2 in a fixed order: opening
     * tag, target, isGroup, lastMsgId, closing tag. With target a&b, isGroup true, lastMsgId 42
     * and no namespace, the result is
     * <read-conversation><target>a&amp;b</target><isGroup>true</isGroup><lastMsgId>42</lastMsgId></read-conversation>.
     */
    public final String buildXml(boolean withNamespace) {
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        sb3.append("<");
        sb3.append(getElementNameKey());
        String str = "";
        // Only the opening tag gets the xmlns attribute; when false, the empty string is appended
        // instead, leaving <read-conversation>.
        if (withNamespace) {
            str = " xmlns='" + getNamespace() + '\'';
        }
        sb3.append(str);
        sb3.append(">");
        sb2.append(sb3.toString());
        StringBuilder sb4 = new StringBuilder();
        sb4.append("<");
        sb4.append(getTargetKey());
        sb4.append(">");
        sb4.append(escapeXml(this.target));
        sb4.append("</");
        sb4.append(getTargetKey());
        sb4.append(">");
        sb2.append(sb4.toString());
        StringBuilder sb5 = new StringBuilder();
        sb5.append("<");
        sb5.append(getIsGroupKey());
        sb5.append(">");
        // StringBuilder.append(boolean) writes true or false, unlike the 1 or 0 that
        // ViewConversationExtension writes for the same kind of flag.
        sb5.append(this.isGroup);
        sb5.append("</");
        sb5.append(getIsGroupKey());
        sb5.append(">");
        sb2.append(sb5.toString());
        StringBuilder sb6 = new StringBuilder();
        sb6.append("<");
        sb6.append(getLastMsgIdKey());
        sb6.append(">");
        sb6.append(escapeXml(this.lastMsgId));
        sb6.append("</");
        sb6.append(getLastMsgIdKey());
        sb6.append(">");
        sb2.append(sb6.toString());
        StringBuilder sb7 = new StringBuilder();
        sb7.append("</");
        sb7.append(getElementNameKey());
        sb7.append('>');
        sb2.append(sb7.toString());
        String sb8 = sb2.toString();
        return sb8;
    }

    /**
     * Entity-escapes &, <, >, " and '; a null target or lastMsgId is written as the text null.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the namespaced XML, the same string as toXML.
     */
    @Override
    public String toString() {
        return buildXml();
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public static final String getElementNameKey() {
        return ELEMENT_NAME;
    }

    public static final String getTargetKey() {
        return TARGET_KEY;
    }

    public static final String getIsGroupKey() {
        return IS_GROUP_KEY;
    }

    public static final String getLastMsgIdKey() {
        return LAST_MSG_ID_KEY;
    }
}
