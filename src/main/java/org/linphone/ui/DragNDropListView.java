package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import unnamed.ListItemCallback;
import unnamed.PriorityMoveListener;

/**
 * A ListView whose rows can be reordered by dragging them by their left quarter (where the rows
 * show their drag handle). While a row is dragged, a picture of it follows the finger and the row
 * itself is handed to the drag listener (onItemClick when the drag starts, onItemLongClick when it
 * ends, onScroll while it moves). On release the drop listener gets the row's old and new
 * position.
 */
public class DragNDropListView extends ListView {
    private boolean dragMode;
    private int startPosition = INVALID_POSITION;
    private int endPosition = INVALID_POSITION;
    private int dragPointOffset;
    private int dragY;
    private Bitmap dragBitmap;
    private View draggedRow;
    private final Paint dragPaint = new Paint();

    private PriorityMoveListener dropListener;
    private ListItemCallback dragListener;

    public DragNDropListView(Context context) {
        super(context);
        dragPaint.setAlpha(180);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(180);
    }

    public void setDropListener(PriorityMoveListener listener) {
        dropListener = listener;
    }

    public void setDragListener(ListItemCallback listener) {
        dragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        if (action == MotionEvent.ACTION_DOWN && x < getWidth() / 4) {
            dragMode = true;
        }
        if (!dragMode) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPosition = pointToPosition(x, y);
                if (startPosition != INVALID_POSITION) {
                    int itemIndex = startPosition - getFirstVisiblePosition();
                    dragPointOffset = y - getChildAt(itemIndex).getTop();
                    startDrag(itemIndex, y);
                    drag(y);
                } else {
                    dragMode = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(y);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            default:
                dragMode = false;
                endPosition = pointToPosition(x, y);
                stopDrag();
                if (dropListener != null && startPosition != INVALID_POSITION
                        && endPosition != INVALID_POSITION) {
                    dropListener.moveItem(startPosition, endPosition);
                }
                startPosition = INVALID_POSITION;
                break;
        }
        return true;
    }

    /**
     * Moves the picture of the dragged row to y and tells the drag listener.
     */
    private void drag(int y) {
        dragY = y - dragPointOffset;
        if (dragListener != null) {
            dragListener.onScroll(getFirstVisiblePosition(), getChildCount(), this);
        }
        invalidate();
    }

    /**
     * Takes a picture of the row at itemIndex (among the visible children) and hands the row to
     * the drag listener, which hides it.
     */
    private void startDrag(int itemIndex, int y) {
        stopDrag();

        View item = getChildAt(itemIndex);
        if (item == null) {
            return;
        }
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
            item.draw(new Canvas(bitmap));
            dragBitmap = bitmap;
        }
        draggedRow = item;
        if (dragListener != null) {
            dragListener.onItemClick(item);
        }
        dragY = y - dragPointOffset;
    }

    /**
     * Drops the picture and gives the row back to the drag listener, which shows it again.
     */
    private void stopDrag() {
        if (draggedRow != null && dragListener != null) {
            dragListener.onItemLongClick(draggedRow);
        }
        draggedRow = null;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY, dragPaint);
        }
    }
}
