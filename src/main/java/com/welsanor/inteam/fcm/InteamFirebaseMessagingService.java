/*
 * Gives the shared Firebase messaging base this app's service classes: InteamService and
 * MessagingService on every device, and InteamJobService and MessagingJobService only on Android O
 * (API 26) and later, null before. MessagingService and MessagingJobService are returned where the
 * Frsip messaging types are expected, so they must remain subclasses of those.
 */
package com.welsanor.inteam.fcm;

import android.os.Build;

import com.welsanor.fcm.RootFirebaseMessagingService;
import com.welsanor.inteam.messaging.MessagingJobService;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.services.InteamJobService;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;

public final class InteamFirebaseMessagingService extends RootFirebaseMessagingService {

    @Override
    protected Class<? extends RootJobService> getRootJobServiceClass() {
        // Applies the same API 26 cut-off as BootReceiver and InteamApplication, written as a
        // conditional expression.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? InteamJobService.class : null;
    }

    @Override
    protected Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MessagingJobService.class : null;
    }

    @Override
    protected Class<? extends RootService> getRootServiceClass() {
        return InteamService.class;
    }

    @Override
    protected Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }
}
