/*
 * Supplies the app-specific parts of the root SIP service: its own class, the main activity class,
 * three status icons and a SIP event listener.
 */
package com.welsanor.inteam.services;

import com.welsanor.inteam.activities.MainActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootService;

import unnamed.AppSipEventListener;
import unnamed.SipEventListener;

/**
 * inteam SIP API service
 */

public class InteamService extends RootService {

    @Override
    public Class<? extends RootService> getServiceClass() {
        return InteamService.class;
    }

    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * The ok, progress and failure getters return drawable ids for the connected, connecting and
     * disconnected status icons, not string resources.
     */
    @Override
    public int getOkTextRes() {
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_connected;
    }

    @Override
    public int getProgressTextRes() {
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_connecting_3;
    }

    @Override
    public int getFailureTextRes() {
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_disconnected;
    }

    @Override
    public SipEventListener createServiceConfig() {
        // Uses the application context so the listener is not tied to a shorter-lived context.
        return new AppSipEventListener(getApplicationContext());
    }
}
