/*
 * Controls the incoming-call screen for one LinphoneCall and reports events to an
 * IncomingCallListener. reset runs on every resume. It switches audio to ringtone mode unless a
 * GSM call is running, shows the ring-level label, and caches the call's custom SIP headers in
 * LabelCache under the caller's user name. It then shows the ringing web page whose URL comes from
 * that cache. View buttons toggle the overlay or stop ringing. Declining either ends the call or,
 * for callers with a particular cached user agent, asks for a reason and sends it in custom
 * headers before ending the call.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

import unnamed.WebOverlayContract.WebOverlayPresenter;
import unnamed.WebOverlayContract.WebOverlayView;

public class IncomingCallPresenter implements WebOverlayPresenter {

    private static final String TAG = "vi";

    private final WebOverlayView view;
    private LinphoneCall linphoneCall;
    private LinphoneCore linphoneCore;

    /**
     * showRingingPage enables both the ringing page and the reject-reason path. onHold tracks
     * whether the overlay is visible. callAnswered survives resumes so reset can apply its effect
     * again.
     */
    private boolean showRingingPage = false, ringingError = false, onHold = false, ringingPageShown = false, callAnswered = false;
    private Context context;
    private IncomingCallListener listener;

    public IncomingCallPresenter(Context context, WebOverlayView view, LinphoneCore linphoneCore, LinphoneCall linphoneCall, boolean showRingingPage, IncomingCallListener listener) {
        this.context = context;
        this.view = view;
        // Attaches itself in the constructor so the view has a presenter before its lifecycle
        // calls reach it.
        view.attachPresenter(this);
        this.linphoneCore = linphoneCore;
        this.linphoneCall = linphoneCall;
        this.showRingingPage = showRingingPage;
        this.listener = listener;
    }

    @Override
    public void reset() {
        // With no call, the listener is told the call ended after 500 ms, posted through a Handler
        // on the current thread's looper.
        if (linphoneCall == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onCallEnded();
                }
            }, 500);
        } else {
            if(!AddressFormatter.isGsmCallRunning(context)) {
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            showCallStatus();
            // Headers must be cached before updateRingingPage, which reads the ringing URL back
            // from LabelCache.
            storeCallHeaders(linphoneCall.getRemoteAddress().getUserName(), linphoneCall.getRemoteParams());
            updateRingingPage();
            if (listener != null)
                listener.onCallShown(linphoneCall);
            // Stopping ringing before a resume is applied again, so the second button stays
            // hidden.
            if (callAnswered) {
                handleAnswered();
            }
        }
    }

    private void updateRingingPage() {
        String value = LabelCache.getInstance().getLabel(linphoneCall.getRemoteAddress().getUserName(), "X-NC-URI-Ringing");
        // The page is shown only when enabled and the cached URL is non-empty with an http or
        // https scheme. onHold starts true, so the first toggle hides the overlay.
        if (showRingingPage && value != null && !value.isEmpty() && isWebUrl(value)) {
            ringingPageShown = true;
            onHold = true;
            view.loadUrl(value, new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error shows its description as a toast and sets the error flag; the
                    // overlay stays visible.
                    Toast.makeText(IncomingCallPresenter.this.context, description, Toast.LENGTH_SHORT).show();
                    IncomingCallPresenter.this.ringingError = true;
                }
            });
            if(listener != null)
                listener.onWebOverlayShown();
        } else {
            ringingPageShown = false;
            onHold = false;
            view.hide();
        }
    }

    public boolean isRingingPageShown() {
        return ringingPageShown;
    }

    private static boolean isWebUrl(String url) {
        // The scheme check ignores case after trimming, so an uppercase HTTPS scheme passes; a
        // value with no scheme gives a null scheme and fails.
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void showCallStatus() {
        LinphoneManager linphoneManager = LinphoneManager.getInstance();
        if(linphoneManager != null) {
            // Ring level 2 shows the emergency_call string and level 3 the bionomical_call string;
            // any other level, or no LinphoneManager, hides the indicator.
            if(linphoneManager.getCallRingLevel() == 2) {
                view.showError(context.getString(AppResources3.StringRes.emergency_call));
            } else if(linphoneManager.getCallRingLevel() == 3) {
                view.showError(context.getString(AppResources3.StringRes.bionomical_call));
            } else {
                view.show2();
            }
        } else {
            view.show2();
        }
    }

    @Override
    public void onRetry() {
        LinphoneManager linphoneManager = LinphoneManager.getInstance();
        if (linphoneManager != null) {
            linphoneManager.stopRinging();
            // Marks the call answered so a later reset hides the button again; nothing happens
            // when LinphoneManager is unavailable.
            callAnswered = true;
            handleAnswered();
        }
    }

    private void handleAnswered() {
        view.disableBack();
        if (listener != null)
            listener.onRingingStopped();
    }

    public void answerCall() {
        // The listener is told to answer only when no GSM call is active; otherwise a dialog asks
        // the user to end the GSM call, and the call is left ringing.
        AddressFormatter.checkGsmCall(context, linphoneCall, new AddressFormatter.GsmCheckListener() {
            @Override
            public void onNoGsmCall() {
                if (listener != null)
                    listener.onCallAnswered(linphoneCall);
            }

            @Override
            public void onGsmCallActive() {
                new AlertDialog.Builder(context)
                        .setTitle(AppResources3.StringRes.gsm_call_end_failed)
                        .setMessage(AppResources3.StringRes.please_end_your_gsm_call_first)
                        .setPositiveButton(AppResources3.StringRes.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
    }

    public void handleDecline() {
        // The reason dialog appears only when the ringing page is enabled and the cached user
        // agent matches that exact string; any other case terminates the call at once.
        if (showRingingPage && linphoneCall != null && "frSIP-Acute".equals(LabelCache.getInstance().getLabel(linphoneCall.getRemoteAddress().getUserName(), "X-Caller-User-Agent"))) {
            view.enableBack();
        } else {
            endCall();
        }
    }

    @Override
    public void onUrlLoaded(String text) {
        // Send the chosen reject reason in custom headers, then end the call
        LinphoneCallParams params = linphoneCall.getCurrentParamsCopy();
        // The reason goes into both custom headers on a copy of the current params and is sent by
        // accepting with those params. An accept failure is only printed, and the call is
        // terminated either way.
        params.addCustomHeader("X-TestHeader", text);
        params.addCustomHeader("X-frSIP-Acute-Reject", text);
        try {
            linphoneCore.acceptCallWithParams(linphoneCall, params);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        endCall();
    }

    private void endCall() {
        linphoneCore.terminateCall(linphoneCall);
        if (listener != null)
            listener.onCallEnded();
    }

    @Override
    public void onCloseRequested() {
        // Each click of the web button flips the overlay; with onHold starting true, the first
        // click hides the page.
        setOnHold(!onHold);
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
        if (onHold) {
            view.showLoading();
            if(listener != null)
                listener.onWebOverlayShown();
        } else {
            view.hideLoading();
            if(listener != null)
                listener.onWebOverlayHidden();
        }
    }


    @Override
    public void loadAvatar(ImageView view) {
        // The contact photo from the contacts lookup wins. Otherwise a ContactDatabase entry with
        // a non-empty IM user gives the avatar, and with neither the view is left unchanged.
        if (linphoneCall == null)
            return;
        Uri uri = BroadcastHelper.lookupContactUri(context, linphoneCall.getRemoteAddress(), context.getContentResolver());
        ContactDatabase contactDatabase = new ContactDatabase(context);
        ContactDatabase found = contactDatabase.findByImUser(linphoneCall.getRemoteAddress().getUserName());
        if (uri != null) {
            BroadcastHelper.loadPhotoInto(context, view, Uri.parse(uri.toString()), AppResources3.DrawableRes.unknown_small);
        } else if (found != null && found.imUser != null && !found.imUser.isEmpty()) {
            AvatarUtils.showAvatarWithSize(context, view, found.imUser, AppResources3.DrawableRes.incoming_call_icon, false);
        }
    }

    /**
     * Host callbacks for call events; every call site checks for a null listener.
     */
    public interface IncomingCallListener {
        void onCallShown(LinphoneCall linphoneCall);
        void onCallAnswered(LinphoneCall linphoneCall);
        void onCallEnded();
        void onRingingStopped();
        void onWebOverlayShown();
        void onWebOverlayHidden();
    }

    /**
     * Stores five headers as primary labels and fifteen info headers as secondary labels, all
     * keyed by the caller's user name; nothing is stored when the remote params are null.
     */
    private void storeCallHeaders(String simpleName, LinphoneCallParams remoteParams) {
        if (remoteParams == null) {
            return;
        }
        LabelCache.getInstance().putLabel(simpleName, "X-Caller-User-Agent", remoteParams.getCustomHeader("X-Caller-User-Agent"));
        LabelCache.getInstance().putLabel(simpleName, "X-NC-URI-InProgress", remoteParams.getCustomHeader("X-NC-URI-InProgress"));
        LabelCache.getInstance().putLabel(simpleName, "X-NC-URI-Ringing", remoteParams.getCustomHeader("X-NC-URI-Ringing"));
        LabelCache.getInstance().putLabel(simpleName, "X-NC-URI-Bye", remoteParams.getCustomHeader("X-NC-URI-Bye"));
        LabelCache.getInstance().putLabel(simpleName, "X-NC-Alert-Info", remoteParams.getCustomHeader("X-NC-Alert-Info"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-CallType", remoteParams.getCustomHeader("X-NC-Info-CallType"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Location", remoteParams.getCustomHeader("X-NC-Info-Location"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Name", remoteParams.getCustomHeader("X-NC-Info-Name"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Sex", remoteParams.getCustomHeader("X-NC-Info-Sex"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Age", remoteParams.getCustomHeader("X-NC-Info-Age"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Department", remoteParams.getCustomHeader("X-NC-Info-Department"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Nurse1", remoteParams.getCustomHeader("X-NC-Info-Nurse1"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Nurse2", remoteParams.getCustomHeader("X-NC-Info-Nurse2"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Doctor1", remoteParams.getCustomHeader("X-NC-Info-Doctor1"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Doctor2", remoteParams.getCustomHeader("X-NC-Info-Doctor2"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Team", remoteParams.getCustomHeader("X-NC-Info-Team"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-AIDCategory", remoteParams.getCustomHeader("X-NC-Info-AIDCategory"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-NursingLevel", remoteParams.getCustomHeader("X-NC-Info-NursingLevel"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Others1", remoteParams.getCustomHeader("X-NC-Info-Others1"));
        LabelCache.getInstance().putSecondaryLabel(simpleName, "X-NC-Info-Others2", remoteParams.getCustomHeader("X-NC-Info-Others2"));
    }
}
