package com.welsanor.inteam.gcm;

import com.welsanor.chat.gcm.RootGcmIntentService;

/**
 * GCM Intent service to enable pushNotifications reception.
 */
public class GcmIntentService extends RootGcmIntentService {

}
