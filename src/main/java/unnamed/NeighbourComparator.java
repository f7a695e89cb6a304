package unnamed;

import java.util.Comparator;

/**
 * Orders neighbours by display name. Elements are cast to PickupNeighbour, so any other type fails
 * at compare time.
 */
public final class NeighbourComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonUtils.compare((Comparable) ((PickupNeighbour) a).getDisplayName(), (Comparable) ((PickupNeighbour) b).getDisplayName());
    }
}
