/*
 * Starts an image pick, either from the system gallery (request code 291) or from CameraActivity
 * (294), and turns the result into a ChosenFile for the listener. Callers set a listener, call
 * chooseImage, then pass the host's onActivityResult into this object's onActivityResult. The
 * returned path goes to an ImageProcessorThread with this object as its callback, and
 * onImageChosen and onError pass its outcome on to the listener. The request code fixed at
 * construction decides which source is used, and results that carry any other code are rejected.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.welsanor.imagechooser.camera.CameraActivity;

import java.util.ArrayList;

public class ImageChooser extends ChooserBase implements ImageChooserCallback {

    private ImageChooserListener listener;
    private String fileProviderPackage = "";

    public ImageChooser(Activity activity, int requestCode, String directoryName, boolean shouldCompress, String fileProviderPackage) {
        super(activity, requestCode, directoryName, shouldCompress);
        this.fileProviderPackage = fileProviderPackage;
    }

    public void setListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set first. Only codes 291 and 294 launch anything; any other code
     * throws. On success the return value is always the empty string.
     */
    public String chooseImage() throws Exception {

        if (listener == null) {
            throw new IllegalArgumentException("ImageChooserListener cannot be null. Forgot to set ImageChooserListener???");
        }

        switch (requestCode) {
            case 291:
                launchGalleryIntent();
                break;
            case 294:
                launchCameraIntent();
                break;
            default:
                throw new IllegalArgumentException("Cannot choose a video in ImageChooserManager");
        }

        return "";
    }

    private void launchGalleryIntent() throws Exception {
        ensureDirectory();
        Intent intent;

        try {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            if (extras != null) {
                intent.putExtras(extras);
            }

            startChooserActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new Exception("Activity not found");
        }
    }

    private void launchCameraIntent() {
        ensureDirectory();

        // The intent carries the file provider package and the absolute directory path, which
        // getOrCreateDirectory also creates if it is missing.
        Intent intent = new Intent(getContext(), CameraActivity.class);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", fileProviderPackage);
        intent.putExtra("com.welsanor.imagechooser.activity.CameraActivity.PATH", StorageDirs.getOrCreateDirectory(directoryName));

        // The host order here is activityHost before activity, the reverse of
        // startChooserActivity. Code 294 is written into the first two branches, while the
        // fallback uses this.requestCode; the two are equal when this is reached from
        // chooseImage's 294 case.
        if (activityHost != null) {
            activityHost.getHostActivity().startActivityForResult(intent, 294);
        } else if (activity != null) {
            activity.startActivityForResult(intent, 294);
        } else {
            startChooserActivity(intent);
        }
    }

    /**
     * A code that differs from the one given at construction is reported through onError and
     * nothing is processed.
     */
    public void onActivityResult(int requestCode, Intent data) {

        if (requestCode != this.requestCode) {
            onError("onActivityResult requestCode is different from the type "
                    + "the chooser was initialized with."
            );
            return;
        }
        switch (requestCode) {
            case 291:
                handleGalleryResult(data);
                break;
            case 294:
                // For the camera case data is read without a null check, so the caller must pass a
                // non-null Intent. Only the first path in the "images" list is used; if the list
                // is missing or empty, a toast is shown when a context exists and onError is
                // called.
                ArrayList<String> images = data.getStringArrayListExtra("images");
                if (images != null && images.size() > 0) {
                    processImagePath(images.get(0));
                    // process image from camera
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Invalid image", Toast.LENGTH_SHORT).show();
                    }
                    onError("Invalid image");
                }
                break;
        }
    }

    @SuppressLint("NewApi")
    private void handleGalleryResult(Intent data) {

        // Both the Intent and its data string must be present, otherwise the error is "Image Uri
        // was null!".
        if (data != null && data.getDataString() != null) {
            Uri uri = data.getData();
            setFilePath(uri.toString());

            if (filePath != null && !TextUtils.isEmpty(filePath)) {
                ImageProcessorThread task = new ImageProcessorThread(filePath, directoryName, compressImage);
                task.setCallback(this);

                // The task's context comes from the host in the same order as getContext, but the
                // camera path in processImagePath sets no context at all.
                if (activity != null) {
                    task.setContext(activity.getApplicationContext());
                } else if (activityHost != null) {
                    task.setContext(activityHost.getHostActivity().getApplicationContext());
                } else if (fragment != null) {
                    task.setContext(fragment.getActivity().getApplicationContext());
                }

                task.start();
            } else {
                // The message says null, but it is also sent when setFilePath leaves an empty
                // string.
                onError("File path was null");
            }

        } else {
            onError("Image Uri was null!");
        }
    }

    /**
     * Used for the camera result; unlike the gallery path, no context is passed to the task.
     */
    private void processImagePath(String image) {
        ImageProcessorThread task = new ImageProcessorThread(image, directoryName, compressImage);
        task.setCallback(this);
        task.start();
    }

    @Override
    public void onImageChosen(final ChosenFile image) {

        if (listener != null) {
            listener.onImageChosen(image);
        }
    }

    @Override
    public void onError(String reason) {

        if (listener != null) {
            listener.onError(reason);
        }
    }
}
