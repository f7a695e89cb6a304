/*
 * Pairs a camera view, told when the camera is ready, failed or released, with a presenter that
 * opens, releases and exposes it.
 */
package unnamed;

import android.hardware.Camera;

public interface CameraContract2 {

    public interface View2 extends CameraBase.BaseView {
        void onCameraReady(Camera camera);
        void onCameraFailed();
        void onCameraReleased(Camera camera);
    }

    public interface Presenter extends CameraBase.BasePresenter {
        void initializeCamera();
        void releaseCamera();
        Camera getCamera();
    }
}
