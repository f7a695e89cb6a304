package unnamed;

/**
 * The period of a time slot detail that repeats every day, from startTime to endTime ("HH:MM").
 * The other period types extend it with their days, dates or months: IntArrayMatcher (weekly),
 * ExtendedEntry (monthly), CaseInsensitiveMatcher (yearly) and SyncState (once).
 */
public class PrefixCriteria {
    public String startTime;
    public String endTime;

    /**
     * from and both of its times must be non-null.
     */
    public PrefixCriteria(PrefixCriteria from) {
        this.startTime = new String(from.startTime);
        this.endTime = new String(from.endTime);
    }

    public PrefixCriteria() {
        this.startTime = new String();
        this.endTime = new String();
    }

    /**
     * Two periods match when their start and end times are equal. e's times must be non-null.
     */
    public boolean matches(PrefixCriteria e) {
        return e.startTime.equals(this.startTime) && e.endTime.equals(this.endTime);
    }
}
