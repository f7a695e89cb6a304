package unnamed;

import com.welsanor.inteam.meet.me.ConferenceActivity;
import com.welsanor.meet.me.RootConferenceActivity;

/**
 * The dialer tab of the inTeam main screen; its meet-me button opens the app's conference list.
 * Layout, views and icons are the dialer's defaults.
 */
public class ConferenceActivityConfig extends DialerFragment {

    @Override
    protected Class<? extends RootConferenceActivity> getMeetMeActivity() {
        return ConferenceActivity.class;
    }
}
