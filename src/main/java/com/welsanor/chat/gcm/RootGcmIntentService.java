package com.welsanor.chat.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;

import org.linphone.RootApplication;
import org.linphone.RootService;

import unnamed.AppUtils;
import unnamed.Logger2;

/**
 * Hands a push to the app's SIP service: the push extras travel to RootService.onStartCommand
 * under "com.welsanor.megabox.broadcast.key.bundle" ("sipaccount" logs in a SIP account,
 * "sipmwi" updates the voicemail count). Nothing starts while autostart is off (signed out).
 */
public abstract class RootGcmIntentService extends FrsipGcmIntentService {

  @Override protected void onPushReceived(Intent intent, Bundle extras) {
    if (!AppUtils.isAutoStart(this)) {
      Logger2.b("push ignored: autostart is off");
      return;
    }
    RootApplication application = (RootApplication) getApplication();
    RootService.startRootService(this, intent, application.getRootServiceClass(),
        application.getRootJobServiceClass());
  }
}
