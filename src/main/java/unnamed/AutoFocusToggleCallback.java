/*
 * Single shared autofocus callback that does nothing, so the focus outcome goes unused.
 */
package unnamed;

import android.hardware.Camera;

final class AutoFocusToggleCallback implements Camera.AutoFocusCallback {
    public static final AutoFocusToggleCallback INSTANCE = new AutoFocusToggleCallback();

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
    }
}
