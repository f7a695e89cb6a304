/*
 * Adds nothing to its base; GcmBroadcastReceiver returns this class as its job service.
 */
package com.welsanor.inteam.gcm;

import com.welsanor.chat.gcm.RootGcmJobIntentService;

public class GcmJobIntentService extends RootGcmJobIntentService {
}
