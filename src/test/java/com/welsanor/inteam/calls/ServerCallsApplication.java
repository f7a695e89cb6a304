package com.welsanor.inteam.calls;

import com.welsanor.inteam.application.InteamApplication;

/**
 * The app built with its fourth feature flag on (FrsipApplication passes isPresenceEnabled as
 * AppModule's featureFour): the contact detail, history and voicemail calls then go through
 * CallMaker's server-prepared call account instead of the user's own.
 */
public class ServerCallsApplication extends InteamApplication {
    @Override
    public boolean isPresenceEnabled() {
        return true;
    }
}
