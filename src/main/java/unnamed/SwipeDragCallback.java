/*
 * Configures ItemTouchHelper so list items can be dragged after a long press and swiped, and
 * forwards both gestures to an ItemMoveListener by adapter position. Grids only drag, while other
 * layouts drag vertically and swipe sideways. A swiped row fades with distance and a dragged row
 * is lifted. clearView restores opacity and notifies ItemTouchViewHolder items.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v4.view.ViewCompat;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener callback;

    public SwipeDragCallback(ItemMoveListener callback) {
        this.callback = callback;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid cells may drag in all four directions but have no swipe flags, so swiping never
        // fires there.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT |
                    ItemTouchHelper.RIGHT, 0);
        } else {
            // Set movement flags based on the layout manager.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target
    ) {
        // Items of different view types never swap; returning false leaves both in place and skips
        // the listener.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the listener of the move.
        callback.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        callback.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive
    ) {
        // Fade out the view as it is swiped out of the parent's bounds.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha drops linearly with swipe distance: on a 400-pixel-wide row, a dX of -100
            // gives 1 - 100/400 = 0.75, and a full-width swipe gives 0. This branch skips super,
            // so the translation is set here directly.
            float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (isCurrentlyActive) {
                // The check avoids setting the elevation and invalidating again on every frame of
                // the drag.
                if (ViewCompat.getElevation(viewHolder.itemView) != 10.0f) {
                    ViewCompat.setElevation(viewHolder.itemView, 10.0f);
                    viewHolder.itemView.invalidate();
                }
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // onItemSelected runs only for non-idle states and only on ItemTouchViewHolder items; other
        // holders pass straight to super.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Alpha is reset once the gesture ends, since the swipe branch of onChildDraw changed it
        // outside the default drawing.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
