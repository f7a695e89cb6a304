/*
 * Matches day arrays of equal length element by element, then applies the PrefixCriteria check.
 * Before comparing, matches sorts both arrays in place, which changes the caller's and this
 * object's days. Sorting is skipped when e is an ExtendedEntry whose priority is not 1, so in that
 * case order matters.
 */
package unnamed;

public class IntArrayMatcher extends PrefixCriteria {
    public int[] days;

    /**
     * Copies days element by element; from.days must be non-null.
     */
    public IntArrayMatcher(IntArrayMatcher from) {
        super(from);
        days = new int[from.days.length];
        for (int a = 0; a < from.days.length; a++)
            this.days[a] = from.days[a];

    }

    /**
     * days stays null until assigned, and matches needs both arrays non-null.
     */
    public IntArrayMatcher() {
        days = null;

    }

    //bubblesort; does not benefit from best-case scenarios
    public boolean matches(IntArrayMatcher e) {
        int last = 0;
        // Equal lengths keep the comparison loop below in bounds for both arrays.
        if (e.days.length != days.length)
        	return false; 
        else if (e instanceof ExtendedEntry && ((ExtendedEntry) e).priority != 1);
        else {
            // Each pass puts the smallest remaining value at position a. This means stopping one
            // pass early, at length - 1, still leaves the array fully sorted.
            last = (((e instanceof ExtendedEntry) && ((ExtendedEntry) e).priority == 2) ? (e.days.length - 1) : e.days.length);
            for (int a = 0; a < last; a++)
                for (int b = a + 1; b < e.days.length; b++)
                    if (e.days[a] > e.days[b]) {
                        // Swaps without a temporary: {3,1} gives days[0]=4, days[1]=4-1=3,
                        // days[0]=4-3=1, so the result is {1,3}. Wrapping int overflow still
                        // yields the correct swap.
                        e.days[a] += e.days[b];
                        e.days[b] = e.days[a] - e.days[b];
                        e.days[a] = e.days[a] - e.days[b];
                    }
            last = ((this instanceof ExtendedEntry) && ((ExtendedEntry) this).priority == 2) ? (days.length - 1) : days.length;
            for (int a = 0; a < last; a++)
                for (int b = a + 1; b < days.length; b++)
                    if (days[a] > days[b]) {
                        days[a] += days[b];
                        days[b] = days[a] - days[b];
                        days[a] = days[a] - days[b];
                    }

        }
        
        // Returns false at the first differing position. Otherwise the superclass decides.
        for (int a = 0; a < e.days.length; a++)
            if (e.days[a] != days[a])
            	return false;
        
       return  super.matches(e);
    }
}
