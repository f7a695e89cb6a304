package unnamed;

/**
 * The period of a one-off time slot detail: from startDate startTime to endDate endTime, the
 * dates as "yyyy-MM-dd" (the date fields are the inherited ones).
 */
public class SyncState extends CaseInsensitiveMatcher {

    public SyncState(SyncState other) {
        super(other);
    }

    public SyncState() {
    }

    /**
     * Gives exactly the inherited matches result for the other state: same dates and times.
     */
    public boolean isSameAs(SyncState other) {
        return super.matches(other);
    }
}
