package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmBroadcastReceiver;

/**
 * The push receiver of the SIP apps: the subclass names the two services, which should extend
 * RootGcmIntentService and RootGcmJobIntentService so that a push reaches the SIP service.
 */
public abstract class RootGcmBroadcastReceiver extends FrsipGcmBroadcastReceiver {
}
