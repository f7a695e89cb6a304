package unnamed;

/**
 * Decides what taps on a list's items do. Positions are the indices of the items in the list the
 * controller showed, not adapter positions.
 */
public interface RecyclerItemController {
    boolean isItemChecked(int position);

    boolean isItemSelectable(int position);

    boolean canEnterSelectionMode(int position);

    boolean onItemClick(int index);

    boolean onItemLongClick(int index);
}
