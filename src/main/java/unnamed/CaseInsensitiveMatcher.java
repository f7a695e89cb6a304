package unnamed;

public class CaseInsensitiveMatcher
        extends PrefixCriteria {

    public String nameKey;
    public String valueKey;

    public CaseInsensitiveMatcher(CaseInsensitiveMatcher from) {
        super(from);
        this.nameKey = new String(from.nameKey);
        this.valueKey = new String(from.valueKey);
    }

    public CaseInsensitiveMatcher() {
        this.nameKey = new String();
        this.valueKey = new String();
    }

    //compares strings
    public boolean matches(CaseInsensitiveMatcher e) {
        // Both keys are compared ignoring case. e's keys must be non-null; a null key on this side
        // makes the match false.
        if (!e.nameKey.equalsIgnoreCase(this.nameKey))
            return false;
        else if (!e.valueKey.equalsIgnoreCase(this.valueKey))
            return false;
        else return super.matches(e);
    }

}
