/*
 * Adds start and end date strings to PrefixCriteria matching. Two matchers match only when both
 * dates are equal ignoring case and the superclass check also passes.
 */
package unnamed;

public class CaseInsensitiveMatcher
        extends PrefixCriteria {

    public String startDate;
    public String endDate;

    public CaseInsensitiveMatcher(CaseInsensitiveMatcher from) {
        super(from);
        // Requires non-null dates on from, or this throws NullPointerException.
        this.startDate = new String(from.startDate);
        this.endDate = new String(from.endDate);
    }

    public CaseInsensitiveMatcher() {
        this.startDate = new String();
        this.endDate = new String();
    }

    //compares strings
    public boolean matches(CaseInsensitiveMatcher e) {
        // Dates are checked first, so super.matches runs only when both agree.
        if (!e.startDate.equalsIgnoreCase(this.startDate))
            return false;
        else if (!e.endDate.equalsIgnoreCase(this.endDate))
            return false;
        else return super.matches(e);
    }

}
