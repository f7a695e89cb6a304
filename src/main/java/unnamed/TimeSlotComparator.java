/*
 * Orders map entries by their TimeSlot values through TimeSlot's compareTo; the shared instance
 * sorts the parsed time slots.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class TimeSlotComparator<T> implements Comparator<T> {
    public static final TimeSlotComparator instance;

    static {
        TimeSlotComparator comparator = new TimeSlotComparator();
        instance = comparator;
    }

    public final int compareEntries(Map.Entry e1, Map.Entry e2) {
        // Each entry value must be a TimeSlot, or the cast throws ClassCastException.
        return ((Comparable) ((TimeSlot) e1.getValue())).compareTo((TimeSlot) e2.getValue());
    }

    @Override
    public int compare(Object a, Object b) {
        return this.compareEntries((Map.Entry) a, (Map.Entry) b);
    }
}
