package unnamed;

public class IntArrayMatcher extends PrefixCriteria {
    public int[] values;

    /**
     * Copies values element by element; from.values must be non-null.
     */
    public IntArrayMatcher(IntArrayMatcher from) {
        super(from);
        values = new int[from.values.length];
        for (int a = 0; a < from.values.length; a++)
            this.values[a] = from.values[a];

    }

    /**
     * values stays null until assigned, and matches needs both arrays non-null.
     */
    public IntArrayMatcher() {
        values = null;

    }

    //bubblesort; does not benefit from best-case scenarios
    public boolean matches(IntArrayMatcher e) {
        // Arrays of different length never match. If e is an ExtendedEntry whose priority is not
        // 1, order is compared as given. Otherwise both arrays are sorted in place first and stay
        // reordered after the call. Example: [3,1,2] and [2,3,1] both become [1,2,3] and match.
        int last = 0;
        if (e.values.length != values.length)
        	return false; 
        else if (e instanceof ExtendedEntry && ((ExtendedEntry) e).priority != 1);
        else {
            last = (((e instanceof ExtendedEntry) && ((ExtendedEntry) e).priority == 2) ? (e.values.length - 1) : e.values.length);
            for (int a = 0; a < last; a++)
                for (int b = a + 1; b < e.values.length; b++)
                    if (e.values[a] > e.values[b]) {
                        // This add-and-subtract swap stays correct even when the sum overflows,
                        // since int arithmetic wraps.
                        e.values[a] += e.values[b];
                        e.values[b] = e.values[a] - e.values[b];
                        e.values[a] = e.values[a] - e.values[b];
                    }
            last = ((this instanceof ExtendedEntry) && ((ExtendedEntry) this).priority == 2) ? (values.length - 1) : values.length;
            for (int a = 0; a < last; a++)
                for (int b = a + 1; b < values.length; b++)
                    if (values[a] > values[b]) {
                        values[a] += values[b];
                        values[b] = values[a] - values[b];
                        values[a] = values[a] - values[b];
                    }

        }
        
        for (int a = 0; a < e.values.length; a++)
            if (e.values[a] != values[a])
            	return false;
        
       return  super.matches(e);
    }
}
