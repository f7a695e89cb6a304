package com.welsanor.inteam.services;

import com.welsanor.inteam.activities.MainActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootService;

import unnamed.InteamSipEventListener;
import unnamed.SipEventListener;

/**
 * inteam SIP API service
 */

public class InteamService extends RootService {

    @Override
    protected Class<? extends RootService> f() {
        // Returns InteamService itself, so a subclass that does not override this still reports
        // InteamService.
        return InteamService.class;
    }

    @Override
    protected Class<? extends RootMainActivity> e() {
        return MainActivity.class;
    }

    @Override
    protected int b() {
        // The same drawable that MessagingService returns as its connected icon.
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_connected;
    }

    @Override
    protected int c() {
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_connecting_3;
    }

    @Override
    protected int d() {
        return com.welsanor.inc.inteam.R.drawable.ic_stat_inteam_disconnected;
    }

    @Override
    protected SipEventListener a() {
        // A new listener on every call, given the application context rather than this service.
        return new InteamSipEventListener(getApplicationContext());
    }
}
