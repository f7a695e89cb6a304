/*
 * Pairs a web overlay presenter that handles retry, avatar, URL-loaded and close events and can be
 * reset with a view that loads a URL through a given WebViewClient and toggles visibility, errors,
 * loading and back navigation.
 */
package unnamed;

import android.webkit.WebViewClient;
import android.widget.ImageView;

public interface WebOverlayContract {
    interface WebOverlayPresenter extends Resettable {
        void onRetry();
        void loadAvatar(ImageView avatar);
        void onUrlLoaded(String url);
        void onCloseRequested();
    }

    interface WebOverlayView extends MvpView<WebOverlayPresenter> {
        void show2();
        void loadUrl(String url, WebViewClient webViewClient);
        void hide();
        void showError(String error);
        void showLoading();
        void hideLoading();
        void enableBack();
        void disableBack();
    }
}
