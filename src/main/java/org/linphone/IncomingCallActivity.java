/*
 * Shows the screen for a ringing call. On resume it picks the first call in the IncomingReceived
 * state, fills in the caller name, picture, emergency banner and GSM warning, and caches the
 * call's custom SIP headers in LabelCache. It may also load a ringing web page named by one of
 * those headers. The answer and plain reject paths, two hardware keys and the end of the call act
 * on currentCall and close the screen, each recording in endReason which path did so. The
 * call-state listener is added in onResume and removed in onPause, so state changes are seen only
 * while the screen is in the foreground.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.ui.AvatarWithShadow;
import org.linphone.ui.LinphoneSliders;

import unnamed.CallKeyHelper;
import unnamed.AppResources3.AnimRes;
import unnamed.AppResources3.ArrayRes;
import unnamed.AppResources3.BoolRes;
import unnamed.AppResources3.ColorRes;
import unnamed.AppResources3.DrawableRes;
import unnamed.AppResources3.IdRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppResources3.StringRes;
import unnamed.ContactDatabase;
import unnamed.LinphoneManager;
import unnamed.LinphoneListeners;
import unnamed.BroadcastHelper;
import unnamed.Logger2;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.AppModule;
import unnamed.AppUtils;
import unnamed.LabelCache;

public class IncomingCallActivity
  extends Activity
  implements View.OnClickListener, LinphoneListeners.CallStateListener, LinphoneSliders.SliderListener
{
  /**
   * Set in onCreate and onResume and cleared in onDestroy, so getInstance returns null before
   * creation and after destruction.
   */
  private static IncomingCallActivity instance;
  public AnimationDrawable callAnimation;
  public ImageView callIcon;
  public TextView callerNameView;
  public TextView callerNumberView;
  TextView emergencyCallView;
  public ImageView answerButton;
  public ImageView rejectButton;
  View muteButton;
  public AlertDialog rejectDialog;
  TextView gsmWarningView;
  private AvatarWithShadow avatarView;
  /**
   * The call this screen acts on, chosen in onResume; accepting, rejecting and header lookups all
   * target it.
   */
  private LinphoneCall currentCall;
  private WebView webView;
  /**
   * Set by the web view client when a load fails; onPageFinished then keeps the page hidden and
   * removes the hide button.
   */
  private boolean webError = false;
  
  private Button hideButton;
  private Typeface typeface;
  /**
   * Overwritten just before each finish call with the name of the path that closed the screen.
   */
  String endReason = "1234";
  View.OnClickListener muteClickListener = new View.OnClickListener()
  {
    // Silences the ringer through the manager, if there is one, and hides the clicked mute button
    // itself.
    public void onClick(View view)
    {
      LinphoneManager manager = LinphoneManager.getInstance();
      if (manager != null) {
        manager.stopRinging();
      }
      view.setVisibility(8);
    }
  };
  
  /**
   * Ring level 2 shows the emergency_call text and level 3 the bionomical_call text; in both cases
   * the banner is made visible and animated. Any other level, or a missing manager, hides the
   * banner. Returns at once if the layout has no banner view.
   */
  public void updateEmergencyView()
  {
    if (emergencyCallView == null) {
      return;
    }
    LinphoneManager manager = LinphoneManager.getInstance();
    if (manager != null)
    {
      switch (manager.getCallRingLevel())
      {
      default: 
        emergencyCallView.setVisibility(8);
        return;
      case 2: 
        emergencyCallView.setText(StringRes.emergency_call);
        break;
      case 3: 
        emergencyCallView.setText(StringRes.bionomical_call);
        break;
      }
      emergencyCallView.setVisibility(0);
      Animation animation = AnimationUtils.loadAnimation(this, AnimRes.tween);
      emergencyCallView.startAnimation(animation);
      return;
    }
    emergencyCallView.setVisibility(8);
  }
  
  public static IncomingCallActivity getInstance()
  {
    return instance;
  }
  
  protected void onCreate(Bundle bundle)
  {
    getWindow().addFlags(128);
    // The requested orientation depends on the tablet flag and, for tablets, on
    // RootApplication.isX86.
    if (getResources().getBoolean(BoolRes.isTablet))
    {
      if (!RootApplication.isX86()) {
        setRequestedOrientation(6);
      } else {
        setRequestedOrientation(0);
      }
    }
    else {
      setRequestedOrientation(7);
    }
    setContentView(LayoutRes.incoming);
    AppUtils.setStatusBarColor(this, ColorRes.status_bar_bg);
    
    typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
    
    callerNameView = ((TextView)findViewById(IdRes.incoming_caller_name));
    callerNameView.setTypeface(typeface);
    callerNameView.setSelected(true);
    
    emergencyCallView = ((TextView)findViewById(IdRes.emergencyCall));
    if ((emergencyCallView != null) && ((emergencyCallView instanceof TextView))) {
      emergencyCallView.setTypeface(typeface);
    }
    callerNumberView = ((TextView)findViewById(IdRes.incoming_caller_number));
    callerNumberView.setTypeface(typeface);
    callerNumberView.setSelected(true);
    
    hideButton = ((Button)findViewById(IdRes.btnHide));
    // The tag records whether the web page should be visible. It starts as true, and onClick flips
    // it together with the page's visibility.
    hideButton.setTag(Boolean.valueOf(true));
    
    webView = ((WebView)findViewById(IdRes.wvIncoming));
    
    // JavaScript is on, the page is laid out to fit the view width, and the cache is off, so the
    // ringing page is fetched fresh for each call.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    TextView incomingText = (TextView)findViewById(IdRes.incomingText);
    if (incomingText != null) {
      incomingText.setTypeface(typeface);
    }
    avatarView = ((AvatarWithShadow)findViewById(IdRes.incoming_picture));
    
    callIcon = ((ImageView)findViewById(IdRes.incomingCall));
    
    gsmWarningView = ((TextView)findViewById(IdRes.gsmCallsWarning));
    answerButton = ((ImageView)findViewById(IdRes.answerCall));
    rejectButton = ((ImageView)findViewById(IdRes.rejectCall));
    muteButton = findViewById(IdRes.muteButton);
    if (muteButton != null) {
      muteButton.setOnClickListener(muteClickListener);
    }
    answerButton.setOnClickListener(this);
    rejectButton.setOnClickListener(this);
    hideButton.setOnClickListener(this);
    
    getWindow().addFlags(6815744);
    
    super.onCreate(bundle);
    
    // The instance is published only after all views are wired.
    instance = this;
  }
  
  protected void onResume()
  {
    super.onResume();
    
    setVolumeControlStream(2);
    
    instance = this;
    // Paired with removeListener in onPause.
    LinphoneManager.addListener(this);
    
    updateGsmWarning();
    
    Drawable drawable = getResources().getDrawable(DrawableRes.call_in_progress);
    callIcon.setImageDrawable(drawable);
    // The cast needs call_in_progress to be an animation drawable; the animation it starts is
    // stopped in onDestroy.
    callAnimation = ((AnimationDrawable)drawable);
    callAnimation.start();
    
    LinphoneCore core = LinphoneManager.getCore();
    if (core != null)
    {
      // Takes the first call still in IncomingReceived; any later incoming calls are ignored here.
      Iterator<LinphoneCall> iterator = BroadcastHelper.getCalls(core).iterator();
      while (iterator.hasNext())
      {
        LinphoneCall call = iterator.next();
        if (LinphoneCall.State.IncomingReceived == call.getState())
        {
          currentCall = call;
          break;
        }
      }
    }
    // With no ringing call there is nothing to show, so the screen closes at once.
    if (currentCall == null)
    {
      endReason = "onResume";
      finish();
      return;
    }
    LinphoneAddress remoteAddress = currentCall.getRemoteAddress();
    // A name from the contact database replaces the SIP display name. The contact picture is
    // looked up only when neither source provides a name.
    String displayName = new ContactDatabase(this).findDisplayName(remoteAddress.getUserName());
    if ((displayName != null) && (displayName.length() > 0))
    {
      remoteAddress.setDisplayName(displayName);
      Logger2.debug("incoming call frsip contacts");
    }
    else if ((remoteAddress.getDisplayName() == null) || (remoteAddress.getDisplayName().length() == 0))
    {
      Uri pictureUri = BroadcastHelper.findContactPictureUri(this, remoteAddress, getContentResolver());
      BroadcastHelper.setImageFromUri(this, avatarView.getView(), pictureUri, DrawableRes.unknown_small);
    }
    getResources().getBoolean(BoolRes.only_display_username_if_unknown);
    
    updateEmergencyView();
    if (AppUtils.isKyoceraDevice()) {
      CallKeyHelper.init(this);
    }
    LinphoneCallParams remoteParams = currentCall.getRemoteParams();
    String userName = currentCall.getRemoteAddress().getUserName();
    
    // The headers are cached before the ringing-URL check below, because that check reads
    // X-NC-URI-Ringing back from LabelCache.
    setCallHeaders(userName, remoteParams);
    // The page loads only when isFeatureTwo is set and the cached X-NC-URI-Ringing value is a
    // non-empty http or https URL. Otherwise the web view and the hide button stay gone.
    if ((AppModule.isFeatureTwo()) && (!LabelCache.getInstance().getLabel(userName, "X-NC-URI-Ringing").isEmpty()) && (isWebUrl(LabelCache.getInstance().getLabel(userName, "X-NC-URI-Ringing"))))
    {
      // The page stays hidden and the hide button stays disabled until onPageFinished reports a
      // load without error.
      webView.setVisibility(View.GONE);
      hideButton.setVisibility(View.VISIBLE);
      hideButton.setEnabled(false);
      final IncomingCallActivity activity = this;
      webView.setWebChromeClient(new WebChromeClient()
      {
        public void onProgressChanged(WebView view, int progress)
        {
          // Scales page progress from 0-100 to the window's 0-10000 range; for example, 42 becomes
          // 4200.
          activity.setProgress(progress * 100);
        }
      });
      webView.setWebViewClient(new WebViewClient()
      {
        public void onPageFinished(WebView view, String url)
        {
          super.onPageFinished(view, url);
          if (webError)
          {
            hideButton.setVisibility(View.GONE);
          }
          else
          {
            webView.setVisibility(View.VISIBLE);
            hideButton.setEnabled(true);
          }
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
          Toast.makeText(activity, "Oh no! " + description, 0).show();
          // Shows the error description in a toast; the flag set here is read by onPageFinished.
          webError = true;
        }
      });
      webView.loadUrl(LabelCache.getInstance().getLabel(userName, "X-NC-URI-Ringing"));
    }
    else
    {
      webView.setVisibility(View.GONE);
      hideButton.setVisibility(View.GONE);
    }
  }
  
  private static boolean isWebUrl(String url)
  {
    String scheme = Uri.parse(url).getScheme();
    return ("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme));
  }
  
  /**
   * Copies custom headers from the remote params into LabelCache under the caller's user name. The
   * URI, user-agent and alert headers go through putLabel, and the X-NC-Info headers go through
   * putSecondaryLabel. Null params store nothing.
   */
  private void setCallHeaders(String userName, LinphoneCallParams params)
  {
    if (params == null) {
      return;
    }
    LabelCache labels = LabelCache.getInstance();
    labels.putLabel(userName, "X-Caller-User-Agent", params.getCustomHeader("X-Caller-User-Agent"));
    labels.putLabel(userName, "X-NC-URI-InProgress", params.getCustomHeader("X-NC-URI-InProgress"));
    labels.putLabel(userName, "X-NC-URI-Ringing", params.getCustomHeader("X-NC-URI-Ringing"));
    labels.putLabel(userName, "X-NC-URI-Bye", params.getCustomHeader("X-NC-URI-Bye"));
    labels.putLabel(userName, "X-NC-Alert-Info", params.getCustomHeader("X-NC-Alert-Info"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-CallType", params.getCustomHeader("X-NC-Info-CallType"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Location", params.getCustomHeader("X-NC-Info-Location"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Name", params.getCustomHeader("X-NC-Info-Name"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Sex", params.getCustomHeader("X-NC-Info-Sex"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Age", params.getCustomHeader("X-NC-Info-Age"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Department", params.getCustomHeader("X-NC-Info-Department"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Nurse1", params.getCustomHeader("X-NC-Info-Nurse1"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Nurse2", params.getCustomHeader("X-NC-Info-Nurse2"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-Doctor1", params.getCustomHeader("X-NC-Info-Doctor1"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Doctor2", params.getCustomHeader("X-NC-Info-Doctor2"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-Team", params.getCustomHeader("X-NC-Info-Team"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-AIDCategory", params.getCustomHeader("X-NC-Info-AIDCategory"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-NursingLevel", params.getCustomHeader("X-NC-Info-NursingLevel"));
    
    labels.putSecondaryLabel(userName, "X-NC-Info-Others1", params.getCustomHeader("X-NC-Info-Others1"));
    labels.putSecondaryLabel(userName, "X-NC-Info-Others2", params.getCustomHeader("X-NC-Info-Others2"));
  }
  
  /**
   * When a manager exists and isCallStopped is false, the warning is shown; below API 16 its text
   * is replaced and answering is blocked. Once isCallStopped is true, the warning hides and
   * answering is re-enabled. Without a manager nothing changes.
   */
  public void updateGsmWarning()
  {
    if (LinphoneManager.getInstance() != null) {
      if (!LinphoneManager.isCallStopped()) {
        gsmWarningView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT < 16)
        {
          gsmWarningView.setText(StringRes.reject_gsm_before_accepting);
          answerButton.setEnabled(false);
        }
      } else {
        gsmWarningView.setVisibility(View.GONE);
        answerButton.setEnabled(true);
      }
    }
  }
  
  protected void onPause()
  {
    super.onPause();
    
    // Stops call-state callbacks while the screen is not in the foreground.
    LinphoneManager.removeListener(this);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    
    callAnimation.stop();
    instance = null;
    // The reject-reason dialog is dismissed and released along with the activity.
    if (rejectDialog != null)
    {
      rejectDialog.dismiss();
      rejectDialog = null;
    }
    LinphoneCore core = LinphoneManager.getCore();
    if (core == null) {
      return;
    }
    if (core != null)
    {
      LinphoneCall[] calls = core.getCalls();
      for (int i = 0; i < calls.length && calls[i].getState() != LinphoneCall.State.IncomingReceived; i++) {}
    }
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    LinphoneCore core = LinphoneManager.getCore();
    // Only with a running core do these two key codes end the call and close the screen; the event
    // is still passed to the superclass afterwards.
    if ((core != null) && (LinphoneManager.isRunning())) {
      if ((keyCode == 4) || (keyCode == 3))
      {
        core.terminateCall(currentCall);
        endReason = "onkeydown";
        finish();
      }
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onCallStateChanged2(LinphoneCall call, LinphoneCall.State state, String message)
  {
    // Only the end of this screen's own call closes it; other calls ending are ignored.
    if ((LinphoneCall.State.CallEnd == state) && (call == currentCall))
    {
      endReason = "oncallstatechanged";
      finish();
    }
    if (state == LinphoneCall.State.StreamsRunning)
    {
      LinphoneCore core = LinphoneManager.getCore();
      if (core == null) {
        return;
      }
      // Re-applies the core's current speaker setting once the media streams are running.
      core.enableSpeaker(core.isSpeakerEnabled());
    }
  }
  
  private void rejectCall()
  {
    LinphoneCore core = LinphoneManager.getCore();
    if (core == null) {
      return;
    }
    core.terminateCall(currentCall);
  }
  
  private void acceptCall()
  {
    LinphoneCore core = LinphoneManager.getCore();
    if (core == null) {
      return;
    }
    LinphoneCallParams params = core.createCallParams(null);
    // Video is enabled only when the caller's params enable video, the manager is running and
    // video auto-accept is on; if any check fails, the call is answered audio-only.
    if ((currentCall != null) && (currentCall.getRemoteParams() != null) && (currentCall.getRemoteParams().getVideoEnabled()) && (LinphoneManager.isRunning()) && (LinphoneManager.getInstance().isVideoAutoAccept())) {
      params.setVideoEnabled(true);
    } else {
      params.setVideoEnabled(false);
    }
    // On success, a local broadcast carries the call duration and whether it is a video call. A
    // failed accept shows a toast instead.
    if (LinphoneManager.getInstance().acceptCallWithParams(currentCall, params))
    {
      LinphoneCallParams remoteParams = currentCall.getRemoteParams();
      Intent intent = new Intent("org.linphone.IncomingCallActivity.ANSWER_BROADCAST");
      intent.putExtra("org.linphone.IncomingCallActivity.KEY_DURATION", currentCall.getDuration());
      if ((remoteParams != null) && (remoteParams.getVideoEnabled()) && (LinphoneManager.getInstance().isVideoAutoAccept())) {
        intent.putExtra("org.linphone.IncomingCallActivity.KEY_IS_VIDEO_CALL", true);
      } else {
        intent.putExtra("org.linphone.IncomingCallActivity.KEY_IS_VIDEO_CALL", false);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      return;
    }
    Toast toast = Toast.makeText(this, StringRes.couldnt_accept_call, Toast.LENGTH_LONG);
    toast.show();
  }
  
  @Override
  public void onLeftHandleTriggered()
  {
    // Finishes even when acceptCall fails or finds no core; the failure toast is the only
    // feedback.
    acceptCall();
    endReason = "onlefthandle";
    finish();
  }
  
  @Override
  public void onRightHandleTriggered()
  {
    // Terminates the call through the core when one exists, then closes the screen either way.
    rejectCall();
    endReason = "onrighthandle";
    finish();
  }
  
  public void showRejectReasonDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The dialog lists the predefined_reject_reason array, and the click handler re-reads the same
    // array, so which indexes the chosen text.
    builder.setTitle(StringRes.choose_your_reason).setItems(getResources().getStringArray(ArrayRes.predefined_reject_reason), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        String[] reasons = getResources().getStringArray(ArrayRes.predefined_reject_reason);
        rejectWithReason(reasons[which]);
      }
    });
    // Kept in a field so onDestroy can dismiss it.
    rejectDialog = builder.create();
    rejectDialog.show();
  }
  
  /**
   * Adds the chosen reason under two custom headers on a copy of the call's current params and
   * passes them to the core with currentCall. A core exception is only printed, and this path does
   * not close the screen.
   */
  private void rejectWithReason(String reason)
  {
    LinphoneCore core = LinphoneManager.getCore();
    if (core == null) {
      return;
    }
    LinphoneCallParams params = currentCall.getCurrentParamsCopy();
    params.addCustomHeader("X-TestHeader", reason);
    params.addCustomHeader("X-frSIP-Acute-Reject", reason);
    try
    {
      core.acceptCallWithParams(currentCall, params);
    }
    catch (LinphoneCoreException e)
    {
      e.printStackTrace();
    }
  }
  
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == IdRes.answerCall)
    {
      onLeftHandleTriggered();
    }
    else if (id == IdRes.rejectCall)
    {
      // The reason dialog replaces the direct reject only when isFeatureTwo is set and the
      // caller's cached X-Caller-User-Agent value equals one fixed string. That value is the label
      // stored by setCallHeaders in onResume.
      if ((AppModule.isFeatureTwo()) && (LabelCache.getInstance().getLabel(currentCall.getRemoteAddress().getUserName(), "X-Caller-User-Agent").equals("frSIP-Acute"))) {
        showRejectReasonDialog();
      } else {
        onRightHandleTriggered();
      }
    }
    else if (id == IdRes.btnHide)
    {
      // Tag true means the page is showing: a click hides the page and stores false, and the next
      // click reverses both.
      if (((Boolean)hideButton.getTag()).booleanValue())
      {
        hideButton.setTag(Boolean.valueOf(false));
        webView.setVisibility(8);
      }
      else
      {
        hideButton.setTag(Boolean.valueOf(true));
        webView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // On devices matched by the AppUtils check, key-up events go to CallKeyHelper, its return
    // value is used, and the superclass is not called.
    if (AppUtils.isKyoceraDevice()) {
      return CallKeyHelper.onIncomingCallKey(keyCode, event, this);
    }
    return super.onKeyUp(keyCode, event);
  }
}
