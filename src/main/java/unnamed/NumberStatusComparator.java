/*
 * Orders map entries by their Program values using Program's own compareTo; the shared instance
 * sorts the parsed number statuses.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class NumberStatusComparator<T> implements Comparator<T> {
    public static final NumberStatusComparator instance;

    static {
        NumberStatusComparator comparator = new NumberStatusComparator();
        instance = comparator;
    }

    public final int compareEntries(Map.Entry e1, Map.Entry e2) {
        // Every entry value must be a Program, or the cast throws ClassCastException.
        return ((Comparable) ((Program) e1.getValue())).compareTo((Program) e2.getValue());
    }

    @Override
    public int compare(Object a, Object b) {
        return this.compareEntries((Map.Entry) a, (Map.Entry) b);
    }
}
