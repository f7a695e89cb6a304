/*
 * A room member with display fields and a Smack VCard whose jabber id serves as its identity.
 * equals compares jabber ids, and hashCode hashes the same id when one is present.
 */
package unnamed;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class Participant {
    public String nickname;
    public String status;
    public String avatarUrl;
    public boolean isSelected = false;
    public VCard vCard;
    private String presence;

    public VCard getVCard() {
        return vCard;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Copies the display fields and builds a new VCard holding only the nickname and jabber
        // id. presence is not copied, and this.vCard must be non-null.
        Participant clone = new Participant();
        clone.nickname = this.nickname;
        clone.status = this.status;
        clone.avatarUrl = this.avatarUrl;
        clone.isSelected = this.isSelected;

        VCard vCard = new VCard();
        vCard.setNickName(this.vCard.getNickName());
        vCard.setJabberId(this.vCard.getJabberId());

        clone.vCard = vCard;

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Participant) {
            Participant other = (Participant)o;

            // Returns false when either participant has no jabber id.
            if (vCard == null || other.vCard == null || other.vCard.getJabberId() == null) {
                return false;
            }

            return other.vCard.getJabberId().equals(vCard.getJabberId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (vCard != null && vCard.getJabberId() != null) {
            return vCard.getJabberId().hashCode();
        }

        // Without a vCard or jabber id the identity hash is used, so such participants hash by
        // object.
        return super.hashCode();
    }
}
