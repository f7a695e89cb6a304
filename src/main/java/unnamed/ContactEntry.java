package unnamed;

public class ContactEntry {
    String displayName;
    String jid;
    String domain;
    String alias;
    boolean fromServer;

    /**
     * Entries built locally get an empty alias and fromServer false.
     */
    public ContactEntry(String jid, String domain, String displayName) {
        this.jid = jid;
        this.domain = domain;
        this.displayName = displayName;

        this.alias = "";
        this.fromServer = false;
    }

    /**
     * Maps crosswise: address to jid, name to domain, domain to alias, extension to displayName.
     * Also marks the entry as from the server.
     */
    public ContactEntry(ExtensionIdentity identity) {
        this.jid = identity.getAddress();
        this.domain = identity.getName();
        this.alias = identity.getDomain();
        this.displayName = identity.getExtension();
        this.fromServer = true;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The contact's IM user id: the jid of a local entry, the address of a server entry. */
    public String getUserId() {
        return jid;
    }
}
