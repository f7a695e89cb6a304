/*
 * Pairs a view that exposes its TextureView with a presenter told when that surface becomes
 * available, changes size or is destroyed.
 */
package unnamed;

import android.view.TextureView;

public interface PreviewContract {

    public interface View2 extends CameraBase.BaseView {
        public TextureView getTextureView();
    }

    public interface Presenter extends CameraBase.BasePresenter {

        public void onSurfaceAvailable(int width, int height);
        public void onSurfaceSizeChanged(int width, int height);
        public void onSurfaceDestroyed();
    }
}
