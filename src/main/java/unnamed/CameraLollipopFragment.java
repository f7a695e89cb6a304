/*
 * Builds a full-size TextureView and forwards its surface events to the presenter as available,
 * size-changed and destroyed. On resume, an existing surface is reported at once with the view's
 * current width and height. Only when no surface exists yet is the listener attached, so the
 * presenter hears about it when it appears. Pausing reports the surface as destroyed even if it
 * stays alive, and the next resume then reports it as available again. The presenter reaches the
 * view through getTextureView.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The camera preview for Android 5 and later: a TextureView whose surface drives the camera2
 * presenter (Camera2Controller), which opens the camera when the surface is there and closes it
 * when the screen pauses.
 */
public class CameraLollipopFragment extends Fragment implements PreviewContract.View2 {

    private TextureView textureView;
    private PreviewContract.Presenter presenter;

    /**
     * Each event is dropped while no presenter is set.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (presenter != null) {
                presenter.onSurfaceAvailable(width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (presenter != null) {
                presenter.onSurfaceSizeChanged(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (presenter != null) {
                presenter.onSurfaceDestroyed();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        textureView = new TextureView(inflater.getContext());
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter == null) {
            // Without a presenter the listener is never attached, so this view's surface events go
            // unhandled until a later resume finds a presenter.
            return;
        }
        presenter.onResume();
        // A surface kept from before the pause is used at once; otherwise the camera opens when
        // the surface arrives.
        if (textureView.isAvailable()) {
            presenter.onSurfaceAvailable(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            // Closes the camera on pause even though the surface may survive; onResume then sees
            // isAvailable and reports the surface again.
            presenter.onSurfaceDestroyed();
        }
        super.onPause();
    }

    @Override
    public void setPresenter(CameraBase.BasePresenter presenter) {
        // Throws ClassCastException when the presenter is not a PreviewContract.Presenter.
        this.presenter = (PreviewContract.Presenter) presenter;
    }

    @Override
    public TextureView getTextureView() {
        // The presenter gets its preview target here; the value is null before onCreateView.
        return textureView;
    }
}
