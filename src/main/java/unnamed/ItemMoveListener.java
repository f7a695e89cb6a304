/*
 * Told of item moves between adapter positions and of dismissals.
 */
package unnamed;

public interface ItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
