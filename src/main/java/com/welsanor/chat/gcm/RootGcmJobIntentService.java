package com.welsanor.chat.gcm;

import android.content.Intent;

import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

import org.linphone.RootApplication;
import org.linphone.RootService;

import unnamed.AppUtils;

/**
 * The job form of RootGcmIntentService, used from Android O for pushes that are not high
 * priority: the push extras are passed on to the app's SIP service in the same way.
 */
public abstract class RootGcmJobIntentService extends FrsipGcmJobIntentService {

  @Override protected void onHandleWork(Intent intent) {
    super.onHandleWork(intent);
    if (!AppUtils.isAutoStart(this)) {
      return;
    }
    RootApplication application = (RootApplication) getApplication();
    RootService.startRootService(this, intent, application.getRootServiceClass(),
        application.getRootJobServiceClass());
  }
}
