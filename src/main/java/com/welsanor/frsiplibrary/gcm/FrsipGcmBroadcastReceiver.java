/*
 * Routes incoming GCM broadcasts either to a wakeful intent service or to a queued job service,
 * with both classes supplied by subclasses. The choice turns on message priority and Android
 * version. On Oreo and later, a message not delivered at high priority goes straight to the job
 * queue. Otherwise a wakeful start is tried first, and the intent falls back to the job queue if
 * the platform refuses the start.
 */
package com.welsanor.frsiplibrary.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.Logger2;

public abstract class FrsipGcmBroadcastReceiver extends WakefulBroadcastReceiver {
  public static final String TAG = FrsipGcmJobIntentService.class.getSimpleName();

  @Override public void onReceive(Context context, Intent intent) {
    Logger2.b("GCM received : " + intent.toString());
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      for(String key : intent.getExtras().keySet()) {
        Logger2.b(key + ", " + (bundle.get(key) != null ? bundle.get(key).toString() : ""));
      }
    }
    String firebasePriority = "";
    String deliverPriority = "";
    if(bundle != null) {
      firebasePriority = bundle.getString("google.original_priority", "");
      deliverPriority = bundle.getString("google.delivered_priority", "");
    }
    // High priority needs both the original and the delivered priority to be "high"; a missing
    // bundle leaves both empty, so the message counts as normal.
    boolean highPriority = firebasePriority.equals("high") && deliverPriority.equals("high");
    if (!highPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Logger2.b("Received not high priority and android version is oreo. scheduling gcm job service.");
      scheduleJobService(context, intent);
    } else {
      try {
        Logger2.b("Either received a high priority or device is not oreo. start wakeful");
        startWakefulIntentService(context, intent);
      } catch (IllegalStateException e) {
        Logger2.b("Wakeful fail.");
        // job scheduling is not available before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          Logger2.b("Invalid state. Let app crash");
          throw e;
        }
        Logger2.b("Just schedule gcm job service.");
        scheduleJobService(context, intent);
      }
    }
  }

  private void scheduleJobService(Context context, Intent intent) {
    // The intent's component is rewritten to the subclass job service before it is queued.
    FrsipGcmJobIntentService.enqueue(context,
        intent.setComponent(new ComponentName(context.getPackageName(),
            getJobServiceClass().getName())), getJobServiceClass());
  }

  private void startWakefulIntentService(Context context, Intent intent) {
    startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(),
        getIntentServiceClass().getName())));
  }

  protected abstract Class<? extends FrsipGcmJobIntentService> getJobServiceClass();

  protected abstract Class<? extends FrsipGcmIntentService> getIntentServiceClass();
}
