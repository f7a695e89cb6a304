/*
 * Wraps a ScaleGestureDetector that reports back to this object, which forwards each onScale to a
 * ScaleCallback with the wrapper itself as the argument. Touch events must be passed in through
 * handleTouch.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(8)
public class ScaleDetectorWrapper extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private ScaleCallback listener;
    private ScaleGestureDetector scaleDetector;

    public ScaleDetectorWrapper(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setListener(ScaleCallback listener) {
        this.listener = listener;
    }

    public boolean handleTouch(MotionEvent event) {
        return scaleDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false tells ScaleGestureDetector the event was not handled, so it keeps
        // accumulating the scale.
        if (listener == null) {
            return false;
        }
        return listener.onScale(this);
    }

    public float getScaleFactor() {
        return scaleDetector.getScaleFactor();
    }

    /**
     * After release, handleTouch and getScaleFactor would dereference a null detector, so neither
     * may be called again.
     */
    public void release() {
        listener = null;
        scaleDetector = null;
    }
}
