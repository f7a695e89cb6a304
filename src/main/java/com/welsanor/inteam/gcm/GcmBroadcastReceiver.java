/*
 * Points the shared GCM receiver base at this package's GcmJobIntentService and GcmIntentService,
 * which must stay subclasses of the Frsip GCM service bounds.
 */
package com.welsanor.inteam.gcm;

import com.welsanor.chat.gcm.RootGcmBroadcastReceiver;
import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;
import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

public class GcmBroadcastReceiver extends RootGcmBroadcastReceiver {
    @Override
    protected Class<? extends FrsipGcmJobIntentService> getJobServiceClass() {
        return GcmJobIntentService.class;
    }

    @Override
    protected Class<? extends FrsipGcmIntentService> getIntentServiceClass() {
        return GcmIntentService.class;
    }
}
