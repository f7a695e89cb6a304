/*
 * Gives GCM work a JobIntentService base: enqueue hands an intent to the system job queue under
 * one job ID, and onHandleWork later receives it on a background thread.
 */
package com.welsanor.frsiplibrary.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

public abstract class FrsipGcmJobIntentService extends JobIntentService {
  /**
   * Every subclass enqueues under this same ID, which comes from the base class's identity hash
   * code.
   */
  static final int JOB_ID = System.identityHashCode(FrsipGcmJobIntentService.class);
  public static final String JOB_TAG = "FrsipGcmJobIntentService";

  public static void enqueue(Context context, Intent intent,
      Class<? extends FrsipGcmJobIntentService> clazz) {
    enqueueForClass(context, intent, clazz);
  }

  private static void enqueueForClass(Context context, Intent intent,
      Class<? extends FrsipGcmJobIntentService> clazz) {
    enqueueWork(context, clazz, JOB_ID, intent);
  }

  @Override protected void onHandleWork(Intent intent) {
    final Bundle bundle = intent.getExtras();

    if (bundle != null) {
      final boolean empty = bundle.isEmpty();
    }
  }
}
