package unnamed;

/**
 * An item of a RecyclerView list; its type is the view type the adapter creates for it.
 */
public interface RecyclerItem {
    int getType();
}
