/*
 * Autofocus callback with an empty body, shared as one instance; the focus result is ignored.
 */
package unnamed;

import android.hardware.Camera;

final class AutoFocusIdleCallback implements Camera.AutoFocusCallback {
    public static final AutoFocusIdleCallback INSTANCE = new AutoFocusIdleCallback();

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
    }
}
