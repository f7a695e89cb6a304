/*
 * Overrides the two start hooks of the base messaging service. Each hook passes the base context,
 * a service class and its job-service counterpart to the matching static starter. The subclass
 * supplies those four classes through the abstract getters, which is all a concrete subclass has
 * to provide.
 */
package com.welsanor.fcm;

import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.frsiplibrary.fcm.FrsipFirebaseMessagingService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;

public abstract class RootFirebaseMessagingService extends FrsipFirebaseMessagingService {
    @Override
    public void startMainService() {
        RootService.startRootService(getBaseContext(), getRootServiceClass(), getRootJobServiceClass());
    }

    @Override
    public void startMessagingService() {
        RootMessagingService.startMessagingService(getBaseContext(), getMessagingServiceClass(), getMessagingJobServiceClass());
    }

    protected abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    protected abstract Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass();

    protected abstract Class<? extends RootService> getRootServiceClass();

    protected abstract Class<? extends RootJobService> getRootJobServiceClass();
}
