package com.welsanor.chat.services;

import android.content.Intent;
import android.os.IBinder;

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
        // Each notified message calls the application's onClear.
        itemActionListener.onClear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

}
