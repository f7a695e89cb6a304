package unnamed;

/**
 * A ViewHolder that reacts to ItemTouchHelper: SwipeDragCallback tells it when the user picks it
 * up for a drag or swipe and when the interaction ends, so it can show and hide its highlight.
 */
public interface ItemTouchViewHolder {

    /** The item was picked up (dragged or swiped). */
    void onItemSelected();

    /** The drag or swipe is over and the item is at rest again. */
    void onItemClear();
}
