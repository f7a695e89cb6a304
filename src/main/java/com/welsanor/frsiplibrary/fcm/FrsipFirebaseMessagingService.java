/*
 * Reacts to Firebase Cloud Messaging events. A new registration token is compared with the stored
 * one and is saved and sent on only if it differs. An incoming message starts services that
 * subclasses supply through two abstract methods.
 */
package com.welsanor.frsiplibrary.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.FcmHelper;
import unnamed.DeviceRegistrar;
import unnamed.Logger2;
import com.google.firebase.messaging.RemoteMessage;
import unnamed.AppUtils;

public abstract class FrsipFirebaseMessagingService extends FirebaseMessagingService {

  @Override public void onNewToken(String s) {
    super.onNewToken(s);
    Logger2.b("token received");
    if(s != null) {
      Logger2.b("token from onNewToken = " +s );
      // if the newly received token is the same as before, don't do anything
      if (s.equals(FcmHelper.Companion.getToken(getBaseContext()))) {
        Logger2.b("New token is the same as before. Won't do anything. current token = " +
            FcmHelper.Companion.getToken(getBaseContext()));
      } else {
        Logger2.b("Resetting firebase helper for the new token");
        // The status is reset and the token stored before sendTokenToServer runs; that call
        // receives only the context, not the token.
        DeviceRegistrar.saveRegistrationStatus(getBaseContext(), 0, true);
        FcmHelper.Companion.storeToken(getBaseContext(), s);
        FcmHelper.Companion.sendTokenToServer(getBaseContext());
      }
    }
  }

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    Logger2.b("FCM received!");
    // The messaging service starts only when auto-start is also on; with auto-start off, neither
    // service starts.
    if(AppUtils.isAutoStart(getBaseContext())){
      Logger2.b("running main service!");
      startMainService();
      if(AppUtils.isMessagingEnabled(getBaseContext())){
        Logger2.b("running messaging service!");
        startMessagingService();
      }
    }
  }

  public abstract void startMainService();

  public abstract void startMessagingService();
}
