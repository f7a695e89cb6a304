package com.welsanor.chat.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootApplication;

import unnamed.ItemActionListener;

public abstract class RootMessagingService extends FrsipMessagingService {
    private static final String TAG2 = "RootMessagingService";

    private ItemActionListener itemActionListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application must be a RootApplication, or this cast throws when the service is
        // created.
        itemActionListener = (RootApplication) getApplication();
    }

    @Override
    protected void onMessageNotified() {
        // Each notified message calls the application's resetBadge.
        itemActionListener.resetBadge();
    }

    /**
     * Starts the messaging service, or schedules the job service when a background start is
     * refused (see FrsipMessagingService.startService).
     */
    public static void startMessagingService(Context context, Class<? extends FrsipMessagingService> serviceClass, Class<? extends FrsipMessagingJobService> jobServiceClass) {
        startService(context, serviceClass, jobServiceClass);
    }

    /**
     * The same start, for the application's own service classes.
     */
    public static void startRootMessagingService(Context context, Class<? extends RootMessagingService> serviceClass, Class<? extends RootMessagingJobService> jobServiceClass) {
        startService(context, serviceClass, jobServiceClass);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

}
