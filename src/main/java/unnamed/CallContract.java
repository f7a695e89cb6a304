package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * The call screen (CallFragment) and its presenter. The view only shows state; every button,
 * touch and surface event goes to the presenter, which drives the call and tells the view what
 * to show.
 */
public interface CallContract {

    interface CallView extends MvpView<CallPresenter> {
        /** Shows the avatar placeholder in place of the remote video. */
        void hideVideo();

        /** Hides the avatar placeholder, uncovering the remote video. */
        void hidePreview();

        /** True while the placeholder covers the video: the controls then stay on screen. */
        boolean isLocked();

        /** The activity that hosts the view (the fragment's own getActivity). */
        FragmentActivity getActivity();

        /** Ignores video taps for a moment, so a double tap does not toggle video twice. */
        void refreshVideoUi();

        /** Size of the remote video surface. */
        int getWidth();

        int getHeight();

        void setVideoVisible(boolean enabled);

        void hideControlsView();

        void showControlsView();

        void showTransferMessage(String transferText);

        /** Shows the transfer button (a transfer is under way) and greys the transfer option. */
        void showTransferPrompt();

        void hideTransferPromptView();

        void showMuted();

        void showUnmuted();

        /** Tints the video option as on (video is shown). */
        void showPreview();

        /** Tints the video option as off. */
        void showVideoSwitchControl();

        void showSpeakerOn();

        void showSpeakerOff();

        /** Tints the hold option as on (the call is held or out of the conference). */
        void enableConferenceControls();

        /** Tints the hold option as off. */
        void disableConferenceControls();

        /** Shows the Dolby mark (the call uses a Dolby codec). */
        void showIncomingUi();

        void hideIncomingUi();

        void setVideoSize(int width, int height);

        void setMuteEnabled(boolean enabled);

        void showWebOverlay();

        void hideWebOverlay();

        void showWebPage(String webUrl, WebViewClient webViewClient);

        void clearWebOverlay();
    }

    interface CallPresenter {
        void onResume();

        void onDestroy();

        void loadAvatar(ImageView avatarView);

        boolean isVideoShown();

        boolean isDolbyEnabled();

        void toggleMute();

        void toggleVideo();

        void toggleSpeaker();

        void toggleHold();

        void endCall();

        void showDialpad();

        void startTransfer();

        /** The transfer button (shown while a transfer is under way) was pressed. */
        void onTransferButtonClicked();

        void onWebButtonClicked();

        void setVideoWindow(AndroidVideoWindowImpl videoWindow);

        void setPreviewSurface(SurfaceView previewSurface);

        void onVideoSurfaceTapped();

        void onVideoSurfaceTouch(MotionEvent event);

        boolean onPreviewTouch(MotionEvent event, SurfaceView previewSurface);

        boolean onPreviewDrag(DragEvent event, RelativeLayout background, SurfaceView previewSurface);
    }
}
