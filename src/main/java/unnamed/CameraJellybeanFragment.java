/*
 * Builds a full-size SurfaceView, records whether its surface exists, and opens the camera from
 * whichever of two events comes second: the fragment's resume or the surface's creation. The
 * presenter answers through onCameraReady, which binds the surface and starts the preview, or
 * through onCameraFailed, which shows a toast. Pausing and losing the surface both ask the
 * presenter to release the camera. setPresenter must be called before resume, since every
 * presenter call is skipped while it is null.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * The camera preview below Android 5: a SurfaceView that shows the old Camera API's preview. The
 * presenter (CameraPresenter) opens the camera once the surface exists and releases it on pause.
 */
public class CameraJellybeanFragment extends Fragment implements CameraContract2.View2, SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    /**
     * True only between surfaceCreated and surfaceDestroyed; the camera is opened and bound only
     * while this holds, because setPreviewDisplay needs a live surface.
     */
    private boolean surfaceReady;
    private CameraContract2.Presenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
            // When the surface survived the pause, the camera opens here; otherwise surfaceCreated
            // opens it once the surface arrives.
            if (surfaceReady) {
                presenter.initializeCamera();
            }
        }
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            presenter.releaseCamera();
        }
        super.onPause();
    }

    @Override
    public void setPresenter(CameraBase.BasePresenter presenter) {
        // Throws ClassCastException when the presenter is not a CameraContract2.Presenter.
        this.presenter = (CameraContract2.Presenter) presenter;
    }

    @Override
    public void onCameraReady(Camera camera) {
        // A camera delivered after the surface is gone is not bound here.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            presenter.onPreviewReady();
        } catch (IOException e) {
            // A failure to attach the surface is reported the same way as a camera that would not
            // open.
            onCameraFailed();
        }
    }

    @Override
    public void onCameraFailed() {
        // getActivity is null once the fragment is detached, so no toast is shown then.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), ResourceIds.StringIds.camera_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCameraReleased(Camera camera) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Only while resumed: a surface created during a pause waits for onResume to open the
        // camera.
        if (presenter != null && isResumed()) {
            presenter.initializeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (presenter != null) {
            presenter.onPreviewReady();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the release so that a late onCameraReady does not bind the dead surface.
        surfaceReady = false;
        if (presenter != null) {
            presenter.releaseCamera();
        }
    }
}
