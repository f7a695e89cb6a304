/*
 * Orders PickupNeighbour items by display name with compareValues, which puts a null name before
 * any non-null one; any other element type fails the cast.
 */
package unnamed;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ExtensionNameComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues((Comparable)((PickupNeighbour)first).getDisplayName(), (Comparable)((PickupNeighbour)second).getDisplayName());
    }
}
