package com.welsanor.frsiplibrary.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.Logger2;

/**
 * Handles a high priority push that FrsipGcmBroadcastReceiver started as a wakeful service: the
 * subclass acts on the push extras, then the wake lock the receiver took is released.
 */
public abstract class FrsipGcmIntentService extends IntentService {
  public static final String TAG = "FrsipGcmIntentService";

  public FrsipGcmIntentService() {
    super(TAG);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    try {
      Bundle extras = intent.getExtras();
      Logger2.b("GCM intent service handling " + intent.toString());
      onPushReceived(intent, extras != null ? extras : new Bundle());
    } finally {
      // Releases the wake lock taken by startWakefulService in the receiver.
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  /**
   * Called on the service's worker thread with the push intent and its extras (never null).
   */
  protected abstract void onPushReceived(Intent intent, Bundle extras);
}
