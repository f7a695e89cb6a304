package unnamed;

import android.app.Activity;

import java.io.File;

/**
 * The parts the camera screens share, whichever camera API drives them (CameraPresenter for the
 * old Camera, Camera2Controller for camera2): the flash modes, the camera directions, the screen
 * that listens for the results, and the base of the presenters and views.
 */
public interface CameraBase {
    int FLASH_OFF = 0;
    int FLASH_AUTO = 1;
    int FLASH_ON = 2;

    /** The camera directions (indexes into the device's camera list) and the flash defaults. */
    final class CameraFacing {
        private CameraFacing() {
        }

        public static int backCamera() {
            return 0;
        }

        public static int frontCamera() {
            return 1;
        }

        public static int flashOff() {
            return FLASH_OFF;
        }

        public static int flashAuto() {
            return FLASH_AUTO;
        }

        public static int flashOn() {
            return FLASH_ON;
        }

        public static int getBackCamera() {
            return backCamera();
        }

        /** The flash mode the back camera starts with. */
        public static int getDefaultFlashMode() {
            return FLASH_AUTO;
        }

        /** The flash mode of the front camera, which has no flash. */
        public static int getFrontFlashMode() {
            return FLASH_OFF;
        }
    }

    /** The screen told about pictures taken and flash changes. */
    interface CameraListener {
        void onPictureTaken(File picture);

        void onFlashModeChanged(int flashMode);
    }

    /** What the screen's buttons ask of a camera presenter. */
    interface BasePresenter {
        void takePicture();

        void switchCamera();

        void toggleFlash();

        /** The screen resumed; a presenter that prepares per session does it here. */
        default void onResume() {
        }

        /** The preview shows; a presenter that waits for it continues here. */
        default void onPreviewReady() {
        }
    }

    /** The screen side of a camera presenter. */
    interface BaseView {
        void setPresenter(BasePresenter presenter);

        Activity getActivity();
    }
}
