/*
 * Orders pickup neighbours by display name using Kotlin compareValues, where null sorts first;
 * non-PickupNeighbour elements throw ClassCastException.
 */
package unnamed;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class NeighbourComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues((Comparable) ((PickupNeighbour) a).getDisplayName(), (Comparable) ((PickupNeighbour) b).getDisplayName());
    }
}
