/*
 * Drives one android.hardware.Camera for a capture screen. initializeCamera opens the device for
 * the current facing, sets orientation, focus, screen-matched preview and picture sizes, flash and
 * JPEG rotation, then hands the camera to the view. switchCamera and toggleFlash change the facing
 * or flash index and reapply them; switchCamera does this by releasing and reopening the device.
 * takePicture feeds pictureCallback, which writes the JPEG bytes to a timestamped file and reports
 * it to the listener. The camera field, the facing and a per-facing flash memory are shared state,
 * and other calls act on a device only after initializeCamera has run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CameraPresenter implements CameraContract2.Presenter {

    private final Context context;
    private final CameraContract2.View2 view;
    private final CameraBase.CameraListener listener;
    private final String customFilePath;

    /**
     * Null while no device is open; each use checks it for null before calling into it.
     */
    private Camera camera;
    /**
     * switchCamera flips this between 0 and 1 by adding one modulo 2. It indexes flashModes, is
     * passed as the id to Camera.getCameraInfo, and toggleFlash acts only when it is 0.
     */
    private int cameraFacing;
    /**
     * Current flash index: flashModeName maps 0 to off, 1 to on and anything else to auto.
     */
    private int flashMode;
    /**
     * Remembers a flash index per facing, with slot 0 starting at the default mode and slot 1 at
     * the front mode. initializeCamera restores each camera's last setting from here after a
     * switch.
     */
    private int[] flashModes;

    public CameraPresenter(final Context context, CameraContract2.View2 view, CameraBase.CameraListener listener,
                           String customFilePath) {
        this.context = context;
        this.view = view;
        this.listener = listener;
        this.customFilePath = customFilePath;

        cameraFacing = CameraBase.CameraFacing.getBackCamera();
        flashMode = CameraBase.CameraFacing.getDefaultFlashMode();
        flashModes = new int[]{CameraBase.CameraFacing.getDefaultFlashMode(), CameraBase.CameraFacing.getFrontFlashMode()};

        // Hands itself to the view during construction, before any camera is opened.
        view.setPresenter(this);
    }

    public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);

    /**
     * Release must come before open, so the device held here is free when Camera.open runs again;
     * switchCamera relies on this after changing the facing.
     */
    private void reinitializeCamera() {
        Logger2.debug("reInitializeCamera");
        this.releaseCamera();
        this.initializeCamera();
    }

    @Override
    public void releaseCamera() {
        Logger2.debug("releaseCamera");
        // The view gets onCameraFailed before the device is released and the field cleared, on
        // every release, including the one inside reinitializeCamera.
        view.onCameraFailed();
        if (this.camera != null) {
            this.camera.release();
        }

        this.camera = (Camera) null;
    }

    /**
     * True only for one device model, matched by exact Build.MODEL string. On that model an
     * autofocus pass starts after initializing and after toggling flash, and the flash index is
     * reset after each picture.
     */
    public final boolean hasAutoFocusQuirk() {
        return Intrinsics.areEqual((Object) Build.MODEL, (Object) "CP-F03a-KK");
    }

    @Override
    public void initializeCamera() {
        try {
            Logger2.debug("initializeCamera");

            // Opens index 0 for the back facing and 1 otherwise, then sets the display orientation
            // before any parameters are read.
            this.camera = openCamera(directionToIndex(cameraFacing));
            applyDisplayOrientation();

            // Parameters are fetched once, changed locally and written back by a single
            // setParameters call further down; nothing set on them takes effect before that call.
            Camera.Parameters parameters = this.camera != null ? this.camera.getParameters() : null;
            configureFocusMode(parameters);

            List<Camera.Size> supportedPreviewSizes = null;

            supportedPreviewSizes = parameters != null ? parameters.getSupportedPreviewSizes() : null;

            List<Camera.Size> supportedPictureSizes = null;
            supportedPictureSizes = parameters != null ? parameters.getSupportedPictureSizes():null;

            Resources resources = this.context.getResources();
            // Both preview and picture sizes are matched against the screen's pixel dimensions
            // from display metrics, not the preview surface.
            Camera.Size optimalPreviewSize = getOptimalSize(supportedPreviewSizes, resources.getDisplayMetrics().widthPixels,
                    this.context.getResources().getDisplayMetrics().heightPixels);

            Logger2.debug("optimalPreviewSize.width: " + (optimalPreviewSize != null?Integer.valueOf(optimalPreviewSize.width):null) + ", optimalPreviewSize.height: " + (optimalPreviewSize != null?Integer.valueOf(optimalPreviewSize.height):null));

            Resources resources1 = this.context.getResources();
            Camera.Size optimalPictureSize = getOptimalSize(supportedPictureSizes, resources1.getDisplayMetrics().widthPixels,
                    this.context.getResources().getDisplayMetrics().heightPixels);


            Logger2.debug( "optimalPictureSize.width: " + (optimalPictureSize != null?Integer.valueOf(optimalPictureSize.width):null) + ", optimalPictureSize.height: " +
                    (optimalPictureSize != null?Integer.valueOf(optimalPictureSize.height):null));

            if (optimalPreviewSize != null && parameters != null) {
                parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            }

            if (optimalPictureSize != null && parameters != null) {
                parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            }

            // Restores the flash index remembered for this facing. An unsupported mode yields an
            // empty name and the camera keeps its current flash setting, yet the listener still
            // receives the index.
            this.flashMode = this.flashModes[cameraFacing];
            String initialFlashModeName = flashModeName(this.flashMode);
            if (parameters != null && !Intrinsics.areEqual((Object) initialFlashModeName, (Object) "")) {
                parameters.setFlashMode(initialFlashModeName);
            }

            if (parameters != null) {
                // Sets the JPEG rotation so captured pictures match the current display rotation.
                parameters.setRotation(getPictureRotation());
            }

            if (this.camera != null) {
                this.camera.setParameters(parameters);
            }

            if (this.listener != null) {
                this.listener.onFlashModeChanged(this.flashMode);
            }

            // The view receives the camera only after parameters are applied. On the quirk model
            // an autofocus pass follows, using a callback that ignores its result.
            this.view.onCameraReady(this.camera);
            if (this.hasAutoFocusQuirk()) {
                if (this.camera != null) {
                    this.camera.autoFocus((Camera.AutoFocusCallback) AutoFocusIdleCallback.INSTANCE);
                }
            }

        } catch (Throwable thrown) {
            // Any failure, including a RuntimeException from Camera.open, is rethrown as is to the
            // caller.
            throw sneakyThrow(thrown);
        }

    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final void applyDisplayOrientation() {
        if (this.camera != null) {
            this.camera.setDisplayOrientation(this.getDisplayOrientation());
        }

    }

    /**
     * Picks a size in two passes. The first pass takes, among sizes whose width/height ratio is
     * within 0.05 of w/h, the one whose height is nearest min(w, h). If none qualifies, the second
     * pass takes the nearest height regardless of ratio. For w=1920, h=1080 the target ratio is
     * 1.778 and the target height 1080; from 1920x1080, 1280x720 and 640x480 it keeps 1920x1080
     * (difference 0) and skips 640x480, whose ratio 1.333 is too far. A null list returns null.
     */
    private final Camera.Size getOptimalSize(List<? extends Camera.Size> supportedSizes, int w, int h) {
        double ASPECT_TOLERANCE = 0.05D;
        double targetRatio = (double) w / (double) h;
        if (supportedSizes == null) {
            return null;
        } else {
            Camera.Size optimalSize = (Camera.Size) null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = Math.min(w, h);
            Logger2.debug( "getOptimalSize, input w: " + w + ", h: " + h + ", targetHeight: " + targetHeight);
            Iterator<? extends Camera.Size> iterator = supportedSizes.iterator();

            Camera.Size size;
            while (iterator.hasNext()) {
                size = iterator.next();

                double ratio = (double) size.width / (double) size.height;
                // Strict less-than keeps the earlier size when two are equally close in height.
                if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && (double) Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = (double) Math.abs(size.height - targetHeight);
                }
            }

            // no size matches the aspect ratio: take the one closest in height
            if (optimalSize == null) {
                // Ignores aspect ratio entirely; an empty list leaves optimalSize null.
                minDiff = Double.MAX_VALUE;
                Iterator<? extends Camera.Size> fallbackIterator = supportedSizes.iterator();

                while (fallbackIterator.hasNext()) {
                    Camera.Size size1 = fallbackIterator.next();

                    if (Math.abs(size1.height - targetHeight) < minDiff) {
                        optimalSize = size1;
                        minDiff = (double) Math.abs(size1.height - targetHeight);
                    }
                }
            }

            return optimalSize;
        }
    }

    /**
     * Maps the facing to a Camera.open index: the back facing becomes 0 and any other value 1.
     */
    private final int directionToIndex(int direction) {
        return direction == CameraBase.CameraFacing.getBackCamera() ? 0 : 1;
    }

    @Override
    public void onPreviewReady() {
        // Reapplies display orientation once the preview reports it is ready; without an open
        // camera nothing happens.
        this.applyDisplayOrientation();
    }

    @Override
    public Camera getCamera() {
        return this.camera;
    }

    @Override
    public void takePicture() {
        Logger2.debug("takePicture");
        if (this.camera != null) {
            // Passes only the JPEG callback, with no shutter or raw-data callback, and does
            // nothing without an open camera.
            this.camera.takePicture((Camera.ShutterCallback) null, (Camera.PictureCallback) null, this.pictureCallback);
        }

    }

    @Override
    public void switchCamera() {
        // Switching requires the front camera feature; otherwise the facing stays unchanged and a
        // short toast is shown.
        if (this.context.getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
            this.cameraFacing += 1;
            this.cameraFacing %= 2;
            Logger2.debug( "switchCamera, cameraDirection: " + this.cameraFacing);
            this.reinitializeCamera();
        } else {
            Toast.makeText(this.context, (CharSequence) "Front camera not available", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void toggleFlash() {
        // Acts only with an open camera at facing 0. The index cycles 0, 1, 2 and back to 0, and
        // is saved into flashModes for this facing.
        if (this.camera != null && this.cameraFacing == 0) {
            this.flashMode += 1;
            this.flashMode %= 3;
            Logger2.debug("toggleFlash, flashMode: " + this.flashMode);
            this.flashModes[cameraFacing] = this.flashMode;
            String flashModeName = this.flashModeName(this.flashMode);
            // Parameters are written only if the device reports a flash and the camera lists the
            // mode name; the listener hears the new index either way.
            if (this.context.getPackageManager().hasSystemFeature("android.hardware.camera.flash") && this.camera != null && !Intrinsics.areEqual((Object) flashModeName, (Object) ""))
            {

                Camera.Parameters parameters = this.camera != null ? this.camera.getParameters() : null;
                if (parameters != null) {
                    parameters.setFlashMode(flashModeName);
                }

                if (this.camera != null) {
                    this.camera.setParameters(parameters);
                }
            }

            if (this.listener != null) {
                this.listener.onFlashModeChanged(this.flashMode);
            }

            // On the quirk model the view gets onCameraReleased with the still-open camera before
            // a new autofocus pass starts.
            if (this.hasAutoFocusQuirk()) {
                this.view.onCameraReleased(this.camera);
                if (this.camera != null) {
                    this.camera.autoFocus((Camera.AutoFocusCallback) AutoFocusToggleCallback.INSTANCE);
                }
            }
        }

    }

    /**
     * Returns an empty string when the open camera does not list the chosen mode. For example,
     * index 2 on a camera listing only off and on gives an empty name.
     */
    private final String flashModeName(int flashMode) {
        String modeName;
        switch (flashMode) {
            case 0:
                modeName = this.isFlashModeSupported("off") ? "off" : "";
                break;
            case 1:
                modeName = this.isFlashModeSupported("on") ? "on" : "";
                break;
            default:
                modeName = this.isFlashModeSupported("auto") ? "auto" : "";
        }

        return modeName;
    }

    /**
     * Reads the supported list from the current camera parameters on each call; no open camera or
     * a null list counts as unsupported.
     */
    private final boolean isFlashModeSupported(String flashMode) {
        Camera.Parameters parameters = this.camera != null ? this.camera.getParameters() : null;
        if (parameters != null) {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null) {
                Iterator<String> iterator = supportedFlashModes.iterator();

                while (iterator.hasNext()) {
                    String supportedFlashMode = iterator.next();
                    if (Intrinsics.areEqual((Object) supportedFlashMode, (Object) flashMode)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    private final Camera openCamera(int cameraDirection) throws Exception {
        Logger2.debug( "Camera.open(cameraDirection: " + cameraDirection + ")");
        Camera opened = Camera.open(cameraDirection);
        return opened;
    }

    /**
     * Combines the display rotation (1, 2, 3 meaning 90, 180, 270 degrees, anything else 0) with
     * the sensor mount angle to get the preview rotation, mirrored for a front camera (facing 1).
     * A back camera mounted at 90 with the display at 0 gives (90 - 0 + 360) % 360 = 90. A front
     * camera at 270 with the display at 90 gives (360 - 0) % 360 = 0. Without an activity it
     * returns 0.
     */
    private final int getDisplayOrientation() {
        Activity activity = this.view.getActivity();
        if (activity == null) {
            return 0;
        } else {
            int degrees = 0;
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraFacing, camInfo);
            Activity viewActivity = this.view.getActivity();
            WindowManager windowManager = viewActivity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            switch (display.getRotation()) {
                case 1:
                    degrees = 90;
                    break;
                case 2:
                    degrees = 180;
                    break;
                case 3:
                    degrees = 270;
                default:
            }

            return camInfo.facing == 1 ? (360 - (camInfo.orientation + degrees) % 360) % 360 : (camInfo.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Uses the same rotation steps without mirroring: front cameras add the display degrees and
     * back cameras subtract them. A back camera at 90 with the display at 90 gives (90 + 360 - 90)
     * % 360 = 0. A front camera at 270 with the display at 90 gives (270 + 360 + 90) % 360 = 0.
     */
    private final int getPictureRotation() {
        Activity activity = this.view.getActivity();
        if (activity == null) {
            return 0;
        } else {
            int degrees = 0;

            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraFacing, camInfo);
            Activity viewActivity = this.view.getActivity();
            WindowManager windowManager = viewActivity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            switch (display.getRotation()) {
                case 1:
                    degrees = 90;
                    break;
                case 2:
                    degrees = 180;
                    break;
                case 3:
                    degrees = 270;
                default:
            }

            return camInfo.facing == 1 ? (camInfo.orientation + 360 + degrees) % 360 : (camInfo.orientation + 360 - degrees) % 360;
        }
    }

    /**
     * Runs when the JPEG is ready. It writes the bytes to the file from createImageFile, closing
     * the stream even if writing throws, and gives the file to the listener only after a
     * successful write. It then writes the flash mode back to the capturing camera and reports the
     * current flash index.
     */
    private final  Camera.PictureCallback pictureCallback = (Camera.PictureCallback) (new Camera.PictureCallback() {
        public final void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile = createImageFile();

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                CameraBase.CameraListener listener = CameraPresenter.this.getListener(CameraPresenter.this);
                if (listener != null) {
                    listener.onPictureTaken(pictureFile);
                }

                if (CameraPresenter.this.hasAutoFocusQuirk()) {
                    // On the quirk model the flash index is replaced by the front mode value
                    // before being reapplied below.
                    setFlashMode(CameraPresenter.this, CameraBase.CameraFacing.getFrontFlashMode());
                }

                String flashMode = getFlashModeName(CameraPresenter.this, getFlashMode(CameraPresenter.this));
                // Uses the camera passed into the callback, and changes its parameters only when a
                // flash exists and the mode name is supported.
                if (getContext(CameraPresenter.this).getPackageManager().hasSystemFeature("android.hardware.camera.flash") && camera != null && !Intrinsics.areEqual((Object) flashMode, (Object) "")) {

                    Camera.Parameters params = camera != null ? camera.getParameters() : null;
                    if (params != null) {
                        params.setFlashMode(flashMode);
                    }

                    camera.setParameters(params);
                }

                CameraBase.CameraListener listener1 = getListener(CameraPresenter.this);
                if (listener1 != null) {
                    listener1.onFlashModeChanged(getFlashMode(CameraPresenter.this));
                }

            } catch (FileNotFoundException e) {
                // A failed write is only logged; the listener then gets no file and no flash
                // update.
                Logger2.error(e.toString());
            } catch (IOException e) {
                Logger2.error(e.toString());
            }

        }
    });

    /**
     * Names the file by the current time in yyyyMMdd_HHmmss form plus .jpg. It goes inside
     * customFilePath when that is non-empty, and inside FileUtils.getImageChooserDir() otherwise.
     * Two calls within the same second yield the same path.
     */
    public final File createImageFile() {
        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
        // True when no custom path was given, which selects the image chooser folder.
        boolean directoryOK = ((CharSequence) this.customFilePath).length() == 0;
        File imageFile;
        if (!directoryOK) {
            String customPath = this.customFilePath + File.separator + timeStamp + ".jpg";
            imageFile = new File(customPath);
        } else {
            File imageChooserDir = FileUtils.getImageChooserDir();
            String filePath = imageChooserDir.getPath() + File.separator + timeStamp + ".jpg";
            imageFile = new File(filePath);
        }

        return imageFile;
    }

    /**
     * Prefers continuous-picture, then fixed, then infinity. The choice is only staged in
     * parameters and takes effect when initializeCamera calls setParameters.
     */
    private final void configureFocusMode(Camera.Parameters parameters) {
        List supportedFocusModes = null;

        supportedFocusModes = parameters != null ? parameters.getSupportedFocusModes() : null;

        Logger2.debug("supportedFocusModes: " + supportedFocusModes);
        if (supportedFocusModes != null && supportedFocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        } else if (supportedFocusModes != null && supportedFocusModes.contains("fixed")) {
            parameters.setFocusMode("fixed");
        } else if (supportedFocusModes != null && supportedFocusModes.contains("infinity")) {
            parameters.setFocusMode("infinity");
        } else if (parameters != null) {
            // Falls back to the first listed mode when none of the three preferred ones is
            // supported.
            parameters.setFocusMode(supportedFocusModes != null?(String)supportedFocusModes.get(0):null);
        }

        Logger2.info("selected focus mode: " + (parameters != null?parameters.getFocusMode():null));
    }

    /**
     * These static accessors let the anonymous picture callback reach the presenter's private
     * state.
     */
    public static final CameraBase.CameraListener getListener(CameraPresenter presenter) {
        return presenter.listener;
    }

    public static final void setFlashMode(CameraPresenter presenter, int flashMode) {
        presenter.flashMode = flashMode;
    }

    public static final int getFlashMode(CameraPresenter presenter) {
        return presenter.flashMode;
    }

    public static final String getFlashModeName(CameraPresenter presenter, int flashMode) {
        return presenter.flashModeName(flashMode);
    }

    public static final Context getContext(CameraPresenter presenter) {
        return presenter.context;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
