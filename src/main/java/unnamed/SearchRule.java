package unnamed;

/**
 * One detail of a time slot (StatusRecord.entries): its name, description and owner, and the
 * period it covers. The period's class gives its type: SyncState (once), CaseInsensitiveMatcher
 * (yearly), ExtendedEntry (monthly), IntArrayMatcher (weekly) or a plain PrefixCriteria (daily).
 */
public class SearchRule {
    public String name;
    public String description;
    public String owner;
    public PrefixCriteria period;

    public SearchRule() {
        name = new String();
        description = new String();
        owner = new String();
        period = null;
    }

    /**
     * Copies the texts and a new period of the same type as victim's.
     */
    public SearchRule(SearchRule victim) {
        name = new String(victim.name);
        description = new String(victim.description);
        owner = new String(victim.owner);
        period = copyPeriod(victim.period);
    }

    private static PrefixCriteria copyPeriod(PrefixCriteria p) {
        if (p == null) {
            return null;
        } else if (p instanceof SyncState) {
            return new SyncState((SyncState) p);
        } else if (p instanceof CaseInsensitiveMatcher) {
            return new CaseInsensitiveMatcher((CaseInsensitiveMatcher) p);
        } else if (p instanceof ExtendedEntry) {
            return new ExtendedEntry((ExtendedEntry) p);
        } else if (p instanceof IntArrayMatcher) {
            return new IntArrayMatcher((IntArrayMatcher) p);
        }
        return new PrefixCriteria(p);
    }

    /**
     * Compares name and description, then the periods, which must be of the same type and match
     * by that type's rule. Weekly and monthly matches sort their day arrays in place.
     */
    public boolean matches(SearchRule other) {
        if (other == null) {
            return false;
        }
        if (!name.equals(other.name) || !description.equals(other.description)) {
            return false;
        }
        if (period == null || other.period == null) {
            return period == other.period;
        }
        if (period.getClass() != other.period.getClass()) {
            return false;
        }
        if (period instanceof SyncState) {
            return ((SyncState) period).isSameAs((SyncState) other.period);
        } else if (period instanceof CaseInsensitiveMatcher) {
            return ((CaseInsensitiveMatcher) period).matches((CaseInsensitiveMatcher) other.period);
        } else if (period instanceof ExtendedEntry) {
            return ((ExtendedEntry) period).matches((ExtendedEntry) other.period);
        } else if (period instanceof IntArrayMatcher) {
            return ((IntArrayMatcher) period).matches((IntArrayMatcher) other.period);
        }
        return period.matches(other.period);
    }

    /**
     * True when other describes the same detail. other is copied first, so its day arrays keep
     * their order.
     */
    public boolean sameAs(SearchRule other) {
        return other != null && matches(new SearchRule(other));
    }

    @Override
    public String toString() {
        return name;
    }
}
