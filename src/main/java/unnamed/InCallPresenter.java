/*
 * Drives the in-call screen for one LinphoneCall and keeps its fields in step with the core and
 * the view. It decides whether video is allowed and shown, routes audio to the speaker, applies
 * mute, and handles hold and conference membership. It also builds the transfer prompt, shows a
 * web overlay read from a call label, and auto-hides the controls. Pinch, scroll and drag gestures
 * zoom, pan and move the preview. onResume must run before any video touch is forwarded, because
 * the gesture detectors are created on its first run. Outcomes go to an optional CallListener.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.linphone.BluetoothManager;
import org.linphone.RootService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class InCallPresenter implements GestureDetector.OnGestureListener, ScaleCallback, CallContract.CallPresenter {
    private static final String TAG = "vb";
    private final CallContract.CallView view;
    private Context context;
    private LinphoneCore core;
    private LinphoneCall call;
    private RootService rootService;
    private CallListener listener;
    private AddressFormatter callSettings;

    // Call state
    private boolean webVisible;
    /**
     * Local copy of the mute state; applyMute writes it and then passes the final value to the
     * core.
     */
    private boolean muted = false;
    private boolean speakerOn = false;
    private boolean videoEnabled;
    /**
     * Recomputed on every onResume, because camera and video support are checked against the
     * context each time.
     */
    private boolean videoAllowed;
    /**
     * Reported by isVideoShown and changed only by setControlsEnabled.
     */
    private boolean controlsEnabled;

    // Web overlay state
    private boolean webStarted;
    private boolean webError;
    private boolean showWebInfo = false;
    private boolean showingWeb;

    // Transfer state
    private LinphoneCall transferCall;

    // Zooming state
    private float zoomLevel;
    /**
     * Pan centre of the zoomed video, kept in 0 to 1 by onScroll; both start at 0.
     */
    private float zoomX;
    private float zoomY;

    // Schedules hiding of the controls
    private Handler handler;

    // Controls state
    private boolean controlsVisible;
    /**
     * Posted 3000 ms after each showControls and cancelled by the next one, so the controls stay
     * up while the user keeps interacting.
     */
    private Runnable hideControlsTask;

    // Touch state
    private ScaleDetectorWrapper scaleDetector;
    private GestureDetector gestureDetector;

    // Misc
    private boolean firstRun;

    public InCallPresenter(Context context, CallContract.CallView view, LinphoneCore core, LinphoneCall call,
                           boolean videoEnabled, boolean showWebInfo, RootService rootService, CallListener listener) {
        this.context = context;
        this.view = view;
        view.attachPresenter(this);
        this.core = core;
        this.zoomLevel = 1;
        this.controlsVisible = true;
        this.handler = new Handler();
        this.firstRun = true;
        this.videoAllowed = false;
        this.controlsEnabled = true;
        this.webStarted = false;
        this.webError = false;
        this.showingWeb = false;
        this.webVisible = false;
        this.call = call;
        // The remote side counts as video-capable only if video is enabled in its params and low
        // bandwidth is off.
        boolean remoteSupportsVideo = BroadcastHelper.isVideoCapable(this.call) && this.call.getRemoteParams().getVideoEnabled() && !this.call.getRemoteParams().isLowBandwidthEnabled();
        this.videoAllowed = AddressFormatter.supportsVideoCalls(context) && AddressFormatter.hasCameraSupport(context) && !this.call.isInConference();
        // Example: the caller passes false, but the remote supports video and the device allows
        // it, so video starts enabled.
        this.videoEnabled = videoEnabled || (remoteSupportsVideo && this.videoAllowed);
        this.showWebInfo = showWebInfo;
        this.listener = listener;
        this.callSettings = AddressFormatter.getInstance();
        this.rootService = rootService;
        this.hideControlsTask = new Runnable() {
            @Override
            public void run() {
                // The hide still runs through hideControls, which does nothing unless video is on
                // outside a conference or the web overlay is showing.
                if (view.isActive() && !view.isLocked() && core.getCurrentCall() != null) {
                    hideControls();
                }
            }
        };
    }

    @Override
    public void onResume() {
        // True when video is enabled, or when the call is paused and not in a conference.
        boolean callIsEstablished = videoEnabled || (call != null && BroadcastHelper.isPaused(call) && !call.isInConference());
        this.videoAllowed = AddressFormatter.supportsVideoCalls(context) && AddressFormatter.hasCameraSupport(context) && !call.isInConference();
        view.setVideoVisible(videoAllowed && !AddressFormatter.isConferenceMode(core, call));
        // Re-reads speaker and mute from the core, so the buttons match any change made while the
        // screen was away.
        setSpeaker(core.isSpeakerEnabled());
        applyMute(core.isMicMuted());

        if (AddressFormatter.isConferenceMode(core, call)) {
            view.enableConferenceControls();
        } else {
            view.disableConferenceControls();
        }

        if (firstRun) {
            firstRun = false;
            gestureDetector = new GestureDetector(context, this);
            scaleDetector = ApiCompat.createScaleDetector(context, this);
            if (callIsEstablished) {
                // The speaker goes on when the listener allows web content, or when neither a
                // wired headset nor Bluetooth is connected.
                setSpeaker((listener != null && listener.isWebAllowed()) || (!AppUtils.isWiredHeadsetOn2(context) && !isBluetoothConnected()));
                view.showPreview();
            }
            showVideo(!AddressFormatter.isConferenceMode(core, call) && callIsEstablished);
            if (AddressFormatter.isConferenceMode(core, call)) {
                view.setVideoVisible(false);
            }
        }

        checkWebInProgress();

        if (listener != null) listener.onCallStateChanged(call, callIsEstablished);

        // showControls schedules the auto-hide, and the transfer state runs after it so the prompt
        // it builds is not hidden by that call.
        showControls();
        updateTransferState();
        updateCallControls();

        /**
         * Resize the video preview layout depending on screen size.
         */
        DisplayMetrics metrics = new DisplayMetrics();
        view.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The preview gets a quarter of each screen dimension, height first. Example: a 1080x1920
        // screen passes 480 and 270.
        AddressFormatter.startVideoPreview(view.getActivity(), core, height / 4, width / 4, new AddressFormatter.VideoSizeListener() {
            @Override
            public void onSizeChanged(int newWidth, int newHeight) {
                // Size changes that arrive after the view is inactive are dropped.
                if (view.isActive()) view.setVideoSize(newWidth, newHeight);
            }
        });


    }

    @Override
    public boolean isDolbyEnabled() {
        return CallUtils.isDolbyCall(call);
    }

    private boolean isBluetoothConnected() {
        return BluetoothManager.getInstance(context).isBluetoothConnected();
    }

    public void updateCallControls() {
        if (CallUtils.isDolbyCall(call)) {
            view.showIncomingUi();
        } else {
            view.hideIncomingUi();
        }
    }

    public void updateTransferState() {
        // The prompt is hidden first and shown again only while a transfer is pending, so a
        // finished transfer leaves no stale prompt.
        hideTransferPrompt();
        if (call == null) { return; }

        if (callSettings.isTransferPending(call.getCallLog().getCallId())) {
            String transferCallId = callSettings.getTransferTarget(call.getCallLog().getCallId());
            transferCall = BroadcastHelper.findCallById(core, transferCallId);
            // The message depends on direction: this call into the target call, or this call to
            // the target.
            if (callSettings.isTransferToCall(call.getCallLog().getCallId())) {
                if (view.isActive())
                    view.showTransferMessage(context.getString(AppResources.StringRes.transfer_this_to_call,
                            AddressFormatter.getDisplayName(context, transferCall)));
            } else {
                if (view.isActive())
                    view.showTransferMessage(context.getString(AppResources.StringRes.transfer_this_call_to,
                            AddressFormatter.getDisplayName(context, transferCall)));
            }
            showTransferPrompt();
        }
    }

    private void showTransferPrompt() {
        // Both calls must still be valid and the view active, so a target that disappeared is
        // never offered.
        if (callSettings.isTransferPending(call.getCallLog().getCallId())
                && AddressFormatter.isValidCall(call) && AddressFormatter.isValidCall(transferCall) && view.isActive()) {
            view.showTransferPrompt();
        }
    }

    private void hideTransferPrompt() {
        if (view.isActive()) {
            view.hideTransferPromptView();
        }
    }

    //region UI Callbacks

    @Override
    public void endCall() {
        // For a conference call this ends the whole conference, not just this leg.
        if (call.isInConference()) {
            core.terminateConference();
        } else {
            core.terminateCall(call);
        }
        if (listener != null) listener.onCallEnded();
    }

    @Override
    public void showDialpad() {
        // Unlike the other callbacks, this uses the listener without a null check, so it needs a
        // non-null listener.
        listener.onCallDismissed();
    }

    @Override
    public void startTransfer() {
        if (listener != null)
            listener.onTransferTargetChanged(call.getCallLog().getCallId());
    }

    @Override
    public void toggleVideo() {
        // Ignored for calls without video capability. Switching on falls back to off when the
        // overlay permission check fails, and the final value is written to the call before the UI
        // refresh.
        if (!BroadcastHelper.isVideoCapable(call)) { return; }

        videoEnabled = !videoEnabled;
        if (videoEnabled) {
            if (!OverlayPermission.isGranted(context, 4)) videoEnabled = false;
        }

        BroadcastHelper.setVideoEnabled(call, videoEnabled);
        refreshVideo(videoEnabled, true);
        view.refreshVideoUi();
    }

    /**
     * The parameter shadows the field. When it is off, or the call is in a conference, zoomVideo
     * decides whether the call is renegotiated without video; the local video is hidden either
     * way. When it is on, the pending call is accepted only if remote params exist, low bandwidth
     * is off and the permission check passes.
     */
    public void refreshVideo(boolean videoEnabled, boolean zoomVideo) {
        if (!videoEnabled || call.isInConference()) {
            if (zoomVideo) {
                LinphoneCallParams params = core.createCallParams(null);
                params.setVideoEnabled(false);
                core.updateCall(call, params);
            }
            showVideo(false);
        } else {
            if (call.getRemoteParams() != null && !call.getRemoteParams().isLowBandwidthEnabled()) {
                if (OverlayPermission.isGranted(context, 4)) {
                    if (LinphoneManager.getInstance() != null) LinphoneManager.getInstance().acceptPendingCall();
                }
            }
        }
    }

    private void showVideo(boolean show) {
        if (view.isActive()) {
            // Hiding and then showing the preview restarts it. Nothing happens while the view is
            // inactive, and a failed permission check takes the hide branch even when show is
            // true.
            if (show && OverlayPermission.isGranted(context, 4)) {
                view.hidePreview();
                view.showPreview();
                if (listener != null) listener.onCallRetry();
            } else {
                view.hideVideo();
                // The video switch control is offered only where video is allowed on this device.
                if (videoAllowed) view.showVideoSwitchControl();
                if (listener != null) listener.onCallRecovered();
            }
        }
    }

    public void setVideoState(boolean zoomVideo) {
        refreshVideo(videoEnabled, zoomVideo);
    }

    @Override
    public void toggleHold() {
        if (call != null) {
            // For a conference call, hold toggles whether this device is inside the conference.
            // For a single call it pauses an active call and resumes any other.
            if (call.isInConference()) {
                if (core.isInConference()) {
                    core.leaveConference();
                    if (view.isActive()) view.enableConferenceControls();
                } else {
                    core.enterConference();
                    if (view.isActive()) view.disableConferenceControls();
                }
                if (listener != null) listener.onCallSelected(call);
                if (rootService != null) rootService.updateCallNotification();
            } else {
                if (BroadcastHelper.isActive(call)) {
                    core.pauseCall(call);
                    boolean paused = BroadcastHelper.isPaused(call);
                    if (videoEnabled || paused) {
                        BroadcastHelper.setVideoEnabled(call, true);
                        showVideo(false);
                    }
                    if (view.isActive()) {
                        view.enableConferenceControls();
                        view.setVideoVisible(false);
                    }
                } else {
                    if (view.isActive()) view.setVideoVisible(true);
                    core.resumeCall(call);
                    if (BroadcastHelper.isPaused(call)) {
                        showVideo(true);
                    }
                    if (view.isActive()) view.disableConferenceControls();
                }
            }
        }
        // Mute is re-applied last, because entering or leaving a conference changes whether mute
        // is available.
        applyMute(muted);
    }

    @Override
    public void toggleSpeaker() {
        // With video on and no wired headset or Bluetooth, the toggle is ignored and the speaker
        // is not turned off.
        if (videoEnabled && !AppUtils.isWiredHeadsetOn2(context) && !isBluetoothConnected()) { return; }
        speakerOn = !speakerOn;
        if (listener != null)
            listener.onSpeakerChanged(speakerOn);
        updateAudioRoute();
    }

    /**
     * Unlike toggleSpeaker, this does not notify the listener.
     */
    public void setSpeaker(boolean speaker) {
        speakerOn = speaker;
        updateAudioRoute();
    }

    public boolean isSpeakerOn() { return speakerOn; }

    @Override
    public void loadAvatar(ImageView avatarView) {
        Uri avatarPhotoUri = BroadcastHelper.lookupPhotoUri(context, call.getRemoteAddress(), context.getContentResolver());
        ContactDatabase contact = new ContactDatabase(context).findByImUser(call.getRemoteAddress().getUserName());
        // The photo URI is preferred, then the contact's avatar. With neither, the image view is
        // left unchanged.
        if (avatarPhotoUri != null) {
            BroadcastHelper.showPhoto(context, avatarView, Uri.parse(avatarPhotoUri.toString()), AppResources.DrawableRes.unknown_small);
        } else if (contact != null && contact.imUser != null && !contact.imUser.isEmpty()) {
            AvatarUtils.showAvatarWithSize(context, avatarView, contact.imUser, AppResources.DrawableRes.incoming_call_icon, false);
        }
    }

    @Override
    public boolean isVideoShown() {
        return controlsEnabled;
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
    }

    @Override
    public void onWebButtonClicked() {
        setShowingWeb(!showingWeb);
    }

    /**
     * The flag is set before hideControls or showControls runs, because hideControls checks it.
     * With video off, setting it afterwards would leave the controls visible.
     */
    public void setShowingWeb(boolean showingWeb) {
        this.showingWeb = showingWeb;
        if (showingWeb) {
            view.showWebOverlay();
            hideControls();
        } else {
            view.hideWebOverlay();
            showControls();
        }
    }

    private void updateAudioRoute() {
        if (speakerOn) {
            LinphoneManager.getInstance().speakerOn();
            if (view.isActive()) view.showSpeakerOn();
        } else {
            LinphoneManager.getInstance().speakerOn = false;
            LinphoneManager.getInstance().speakerOff();
            if (view.isActive()) view.showSpeakerOff();
        }
    }

    /**
     * Only updates the state and the buttons; the audio route is not touched.
     */
    public void updateSpeakerState(boolean speakerOn) {
        this.speakerOn = speakerOn;
        if (view.isActive()) {
            if (this.speakerOn) {
                view.showSpeakerOn();
            } else {
                view.showSpeakerOff();
            }
        }
    }

    @Override
    public void toggleMute() {
        applyMute(!muted);
    }

    private void applyMute(boolean mute) {
        // In conference mode, mute is forced off and the button disabled. The core always receives
        // the resulting value.
        if (AddressFormatter.isConferenceMode(core, call)) {
            view.setMuteEnabled(false);
            this.muted = false;
        } else {
            this.muted = mute;
            view.setMuteEnabled(true);
            if (view.isActive()) {
                if (this.muted) {
                    view.showMuted();
                } else {
                    view.showUnmuted();
                }
            }
        }
        core.muteMic(this.muted);
    }

    /**
     * Changes only the local flag; the core follows at the next applyMute, for example after
     * toggleHold.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
        // Enabling falls back to off when the permission check fails, and video is shown only for
        // an active view.
        if (videoEnabled && !OverlayPermission.isGranted(context, 4)) videoEnabled = false;
        if (videoEnabled && view.isActive()) showVideo(true);
    }

    public void switchCamera() {
        // Assuming there will always be two video devices (0 and 1),
        // switching in between them
        int newCamera = (core.getVideoDevice() + 1) % 2;
        core.setVideoDevice(newCamera);
        AddressFormatter.getInstance().refreshPreview();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public void setVideoWindow(AndroidVideoWindowImpl videoWindow) {
        core.setVideoWindow(videoWindow);
    }

    @Override
    public void setPreviewSurface(SurfaceView previewWindow) {
        core.setPreviewWindow(previewWindow);
    }

    @Override
    public void onVideoSurfaceTouch(MotionEvent event) {
        if (scaleDetector != null)
            scaleDetector.handleTouch(event);
        // gestureDetector exists only after the first onResume and is cleared in onDestroy, so
        // touches are expected only between them.
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onVideoSurfaceTapped() {
        // With no current call the tap always shows the controls, because hiding them would leave
        // nothing to act on.
        if (controlsVisible && core.getCurrentCall() != null) {
            hideControls();
        } else {
            showControls();
        }
    }

    public void hideControls() {
        // The listener is told the controls are hidden even while the web overlay shows. The
        // controls view itself is hidden only when the overlay is not showing.
        if ((videoEnabled && !AddressFormatter.isConferenceMode(core, call)) || showingWeb) {
            controlsVisible = false;
            if (listener != null) listener.onControlsHidden();
            if (view.isActive() && !showingWeb) {
                view.hideControlsView();
            }
            hideTransferPrompt();
        }
    }

    public void showControls() {
        if (view.isActive()) {
            // Cancelling first keeps at most one hide pending, so the 3000 ms timer restarts on
            // each call.
            if (hideControlsTask != null)
                handler.removeCallbacks(hideControlsTask);

            controlsVisible = true;
            if (listener != null) listener.onControlsShown();
            view.showControlsView();
            showTransferPrompt();
            handler.postDelayed(hideControlsTask, 3000);
        }
    }

    @Override
    public void onTransferButtonClicked() {
        core.transferCallToAnother(transferCall, call);
    }

    //endregion

    //region Web

    public void checkWebInProgress() {
        // The URL comes from the remote user's "X-NC-URI-InProgress" label. An empty or missing
        // label, or showWebInfo being false, clears the overlay and its flags.
        String webTest = LabelCache.getInstance().getLabel(call.getRemoteAddress().getUserName(), "X-NC-URI-InProgress");
        if (this.showWebInfo && webTest != null && !webTest.isEmpty()) {
            webVisible = true;
            this.showingWeb = true;
            hideControls();
            view.showWebPage(webTest, new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // Load errors show the description and set webError; the page is not reloaded
                    // here.
                    Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
                    webError = true;
                }
            });
        } else {
            webVisible = false;
            showingWeb = false;
            view.clearWebOverlay();
        }
    }

    public boolean isWebVisible() {
        return webVisible;
    }

    //endregion

    @Override
    public void onDestroy() {
        if (gestureDetector != null) {
            gestureDetector = null;
        }
        if (scaleDetector != null) {
            // The scale detector is released before the reference is dropped.
            scaleDetector.release();
            scaleDetector = null;
        }
    }

    @Override
    public boolean onPreviewTouch(MotionEvent event, SurfaceView view) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Starts a drag on touch down with empty clip data, using the preview itself as the
            // shadow.
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), null, 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreviewDrag(DragEvent event, RelativeLayout background, SurfaceView view) {
        int x_cord, y_cord;
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DROP:
                RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                // New params keep only the size; alignment rules are then set to the parent's top
                // left, so margins count from that corner.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(originalParams.width, originalParams.height);
                x_cord = (int)event.getX();
                y_cord = (int)event.getY();
                int containerWidth = background.getWidth();
                int containerHeight = background.getHeight();
                int maxBottomMargin = containerHeight - layoutParams.height;
                int maxRightMargin = containerWidth - layoutParams.width;
                int maxTopMargin = 0;
                int maxLeftMargin = 0;
                int halfVideoWidth = layoutParams.width / 2;
                int halfVideoHeight = layoutParams.height / 2;

                if (x_cord >= halfVideoWidth && x_cord <= containerWidth - halfVideoWidth) {
                    maxLeftMargin = x_cord - halfVideoWidth;
                } else if (x_cord < halfVideoWidth) {
                    maxLeftMargin = 0;
                } else {
                    maxLeftMargin = maxRightMargin;
                }
                if ((y_cord >= halfVideoHeight) && (y_cord <= containerHeight - halfVideoHeight)) {
                    maxTopMargin = y_cord - halfVideoHeight;
                } else if (y_cord < halfVideoHeight) {
                    maxTopMargin = 0;
                } else {
                    maxTopMargin = maxBottomMargin;
                }
                layoutParams.leftMargin = maxLeftMargin;
                layoutParams.topMargin = maxTopMargin;

                // align to the parent's top left corner
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                view.setLayoutParams(layoutParams);
        }
        // Returning true for every drag event keeps this view receiving the rest of the drag.
        return true;
    }

    @Override
    public boolean onScale(ScaleDetectorWrapper detector) {
        // The scale factor compounds across pinch events, then is clamped between 0.1 and the
        // larger aspect bound.
        zoomLevel *= detector.getScaleFactor();

        // The divisor uses integer math. Example: a 1080x1920 view gives maxX 1080/1440 = 0.75 and
        // maxY 1920/810, about 2.37, so zoom tops out near 2.37.
        float maxX = (float)view.getWidth() / ((view.getHeight() * 3) / 4);
        float maxY = (float) view.getHeight() / ((view.getWidth() * 3) / 4);
        float maxScale = Math.max(maxX, maxY);

        zoomLevel = Math.max(0.1f, Math.min(zoomLevel, (maxScale)));
        call.zoomVideo(zoomLevel, zoomX, zoomY);
        return true;
    }

    /**
     * Gesture detector interface overrides.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) { return false; }

    @Override
    public void onShowPress(MotionEvent arg0) {}

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) { return false; }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) { return false; }

    @Override
    public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
        // Panning works only while zoomed in past 1. Each scroll event moves the centre by 0.01,
        // however far the finger moves.
        if (BroadcastHelper.isVideoCapable(call) && zoomLevel > 1) {
            if (distanceX > 0 && zoomX < 1) {
                zoomX += 0.01;
            } else if (distanceX < 0 && zoomX > 0) {
                zoomX -= 0.01;
            }
            if (distanceY < 0 && zoomY < 1){
                zoomY += 0.01;
            } else if (distanceY > 0 && zoomY > 0) {
                zoomY -= 0.01;
            }

            // The step can overshoot. Example: zoomX 0.995 plus 0.01 gives 1.005, which is clamped
            // to 1.
            if (zoomX > 1) zoomX = 1;
            if (zoomX < 0) zoomX = 0;
            if (zoomY > 1) zoomY = 1;
            if (zoomY < 0) zoomY = 0;
            call.zoomVideo(zoomLevel, zoomX, zoomY);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent arg0) {}

    /**
     * Every callback is optional except onCallDismissed, which showDialpad calls without a null
     * check.
     */
    public interface CallListener {
        void onCallRetry();
        void onCallRecovered();
        boolean isWebAllowed();

        void onCallSelected(LinphoneCall call);
        void onTransferTargetChanged(String transferTarget);
        void onSpeakerChanged(boolean speakerOn);

        void onCallStateChanged(LinphoneCall call, boolean callIsEstablished);
        void onControlsShown();
        void onControlsHidden();
        void onCallEnded();
        void onCallDismissed();
    }
}
