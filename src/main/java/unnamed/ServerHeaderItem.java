/*
 * A list item carrying one server name and reporting view type 2; two items are equal when their
 * names are equal, with two nulls also equal.
 */
package unnamed;

/**
 * The header row above a server's profiles in ProfileAdapter (view type 2).
 */
public final class ServerHeaderItem implements RecyclerItem {
    private final String serverName;

    public ServerHeaderItem(String serverName) {
        this.serverName = serverName;
    }

    public final String getServerName() {
        return serverName;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerHeaderItem
                && (serverName == null ? ((ServerHeaderItem) o).serverName == null : serverName.equals(((ServerHeaderItem) o).serverName));
    }

    @Override
    public int hashCode() {
        // Equal items share a name and always the same type, so adding the type keeps the hash
        // consistent with equals.
        return (serverName != null ? serverName.hashCode() : 0) * 31 + getType();
    }
}
