/*
 * Turns the speaker on or off when the platform's HEADSET_PLUG broadcast arrives, using the
 * manager and, when a core is available, its current call to decide.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

import kotlin.jvm.internal.Intrinsics;
import unnamed.LinphoneManager;
import unnamed.BroadcastHelper;
import unnamed.Logger2;
import unnamed.AppModule;

public final class HeadsetActionReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    LinphoneManager manager = LinphoneManager.getInstance();
    LinphoneCore linphoneCore = LinphoneManager.getCoreIfAvailable();
    // Without a manager nothing is done.
    if (manager == null) {
      return;
    }
    if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.HEADSET_PLUG"))
    {
      Logger2.debug("Headset plugged");
      switch (intent.getExtras().getInt("state"))
      {
      default: 
        break;
      // State 0 (headset removed): with no current call the speaker goes on. An audio-only or
      // conference call turns it off unless manager.speakerOn is already set. A video call that is
      // not in a conference always switches to the speaker.
      case 0: 
        LinphoneCall call = linphoneCore == null ? null : linphoneCore.getCurrentCall();
        if (call == null)
        {
          manager.speakerOn();
        }
        else
        {
          LinphoneCallParams params = call.getCurrentParamsCopy();
          boolean noVideo;
          if ((!params.getVideoEnabled()) || (call.isInConference())) {
            noVideo = true;
          } else {
            noVideo = false;
          }
          if ((noVideo) && (!manager.speakerOn)) {
            manager.speakerOff();
          } else {
            manager.speakerOn();
          }
        }
        break;
      // State 1 (headset inserted): the speaker goes off when the core is missing, any call
      // exists, or isFeatureOne is set; otherwise nothing changes.
      case 1: 
        boolean hasCalls = (linphoneCore == null) || (BroadcastHelper.getCalls(linphoneCore).size() > 0);
        boolean featureOne = AppModule.isFeatureOne();
        if ((hasCalls) || (featureOne)) {
          manager.speakerOff();
        }
        break;
      }
    }
  }
}
