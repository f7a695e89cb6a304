package unnamed;

public class SyncState extends CaseInsensitiveMatcher {
    public SyncState(SyncState other) {
        super(other);
    }

    public SyncState() {}

    /**
     * Gives exactly the inherited matches result for the other state.
     */
    public boolean isSameAs(SyncState other) {
        return super.matches(other);
    }
}
