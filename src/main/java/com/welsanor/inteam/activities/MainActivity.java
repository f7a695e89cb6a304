/*
 * Configures the shared main screen base for this app. Its class-returning methods name the login,
 * splash, conversation and call screen activities, and its create methods build a new fragment for
 * their screen on every call. Most color and icon methods return 0, only the accent and menu
 * background get the primary colors, no web activity class is given and the help URL is empty. The
 * settings factory also wires a presenter to the fragment it returns. showAlarmHistoryDetails
 * either refreshes a detail fragment already on screen or asks the base to open one, passing the
 * position and flag as arguments.
 */
package com.welsanor.inteam.activities;

import android.os.Bundle;

import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.healthcare.activities.RootWebActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.messaging.ConversationActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;
import org.linphone.setup.RootLoginActivity;

import java.util.List;

import unnamed.AboutFragment;
import unnamed.ConferenceActivityConfig;
import unnamed.PrimaryColorTheme;
import unnamed.ColorThemeDefaults;
import unnamed.ConversationActivityConfig;
import unnamed.TextColorConfig;
import unnamed.ThemeColorConfig;
import unnamed.StatusBarColorConfig;
import unnamed.FullThemeConfig;
import unnamed.AlarmRecord;
import unnamed.AlarmHistoryFragment;
import unnamed.AlarmHistoryDetailFragment;
import unnamed.AppCallDetailFragment;
import unnamed.ActivityTarget;
import unnamed.AppChatFragment;
import unnamed.AppSettingsFragment;
import unnamed.AppMainPresenter;
import unnamed.HistoryListFragment;
import unnamed.MissedCallCounter;
import unnamed.SettingsPreferenceFragment;
import unnamed.MainPresenter;
import unnamed.ScheduleManager;
import unnamed.ContactSortOptionsFragment;
import unnamed.CallState;
import unnamed.DialerFragment;
import unnamed.CallDetailFragment;
import unnamed.HistoryFragment;
import unnamed.BaseContactFragment;
import unnamed.ContactSearchFragment;
import unnamed.SelectedContact;
import unnamed.ContactEditorFragment;
import unnamed.BaseFragment2;
import unnamed.ChatFragmentBase;
import unnamed.CorporateContactPickerFragment;
import unnamed.ProfileStore;
import unnamed.AppModule;

public class MainActivity extends RootMainActivity {


    @Override
    protected Class<? extends RootLoginActivity> loginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    protected DialerFragment createDialerFragment() {
        return new ConferenceActivityConfig();
    }

    @Override
    protected HistoryFragment createHistoryFragment() {
        return new FullThemeConfig();
    }

    @Override
    protected Class<? extends RootSplashActivity> splashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    protected HistoryListFragment createAlarmHistoryFragment() {
        return new AlarmHistoryFragment();
    }

    @Override
    protected BaseFragment2 createAlarmDetailFragment() {
        return new AlarmHistoryDetailFragment();
    }

    @Override
    protected CallDetailFragment createHistoryDetailFragment() {
        return new AppCallDetailFragment();
    }

    @Override
    protected CallState createContactsFragment() {
        return new CallState();
    }

    @Override
    protected SelectedContact createFrsipContactDetailFragment() {
        return new ConversationActivityConfig();
    }

    @Override
    protected ContactEditorFragment createFrsipContactEditFragment() {
        return new ThemeColorConfig();
    }

    @Override
    protected CorporateContactPickerFragment createCorporateContactsFragment() {
        return new PrimaryColorTheme();
    }

    @Override
    protected ChatFragmentBase createChatFragment() {
        return new AppChatFragment();
    }
    @Override
    protected BaseContactFragment createContactDetailFragment() {
        return new ColorThemeDefaults();
    }
    @Override
    protected ContactSearchFragment createContactEditorFragment() {
        return new TextColorConfig();
    }

    @Override
    protected ContactSortOptionsFragment createContactOptionsFragment() {
        return new StatusBarColorConfig();
    }
    @Override
    protected BaseFragment2 createAboutFragment() {
        return new AboutFragment();
    }


    /**
     * The presenter is built around the fragment and is not kept here; only the fragment is
     * returned. Two feature flags come from the caller, two from AppModule, and one is always
     * false.
     */
    @Override
    protected SettingsPreferenceFragment createSettingsFragment(ScheduleManager scheduleManager, boolean featureOne, boolean featureThree, MainPresenter.MainNavigator navigator) {
        AppSettingsFragment settingsFragment = new AppSettingsFragment();
        // getApplication() and getPttFragment() are read right now, so the presenter gets the PTT
        // fragment the base holds when settings is created; the five booleans sit next to each
        // other in the argument list, so swapping two would still compile but change which feature
        // each flag drives.
        new AppMainPresenter(getApplication(), settingsFragment, scheduleManager, featureOne, featureThree, AppModule.isFeatureTwo(), AppModule.isFeatureFour(), false, navigator, getPttFragment());
        return settingsFragment;
    }

    @Override
    protected Class<? extends RootConversationActivity> conversationActivityClass() {
        return ConversationActivity.class;
    }

    @Override
    protected Class<? extends RootCallScreenActivity> callScreenActivityClass() {
        return CallScreenActivity.class;
    }

    @Override
    protected int tabIndicatorColorRes() {
        // 0 is never a valid Android resource id, so this and the other methods here that return 0
        // name no resource.
        return 0;
    }

    @Override
    protected int histortyIconRes() {
        return 0;
    }

    @Override
    protected int contactsIconRes() {
        return 0;
    }

    @Override
    protected int chatIconRes() {
        return 0;
    }

    @Override
    protected int settingsIconRes() {
        return 0;
    }

    @Override
    protected int callTabIconRes() {
        return 0;
    }

    @Override
    protected int inactiveTextColorRes() {
        return 0;
    }

    @Override
    protected Class<? extends RootWebActivity> webActivityClass() {
        return null;
    }

    @Override
    protected String helpUrl() {
        return "";
    }

    @Override
    protected int accentColorRes() {
        // Of the color and icon methods, only this one and menuBackgroundColorRes return real
        // color resources.
        return R.color.colorPrimary;
    }

    @Override
    protected int menuBackgroundColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int statusBarColorRes() {
        return 0;
    }

    @Override
    protected int toolbarColorRes() {
        return 0;
    }

    /**
     * Takes an index into an alarm record list and whether the missed-call list is meant; the same
     * pair selects both the list and the record in it.
     */
    public void showAlarmHistoryDetails(int position, boolean isMissedCall) {
        // Looks at whatever fragment currently sits in the second container, which may be absent
        // or of another type.
        BaseFragment2 alarmFragment = (BaseFragment2) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);
        // All three checks must pass to update in place: a fragment exists, it is active, and the
        // current tab is the alarm details tab; failing any one opens the screen anew instead.
        if (alarmFragment !=null && alarmFragment.isFragmentActive() && currentTab == ActivityTarget.ALARM_HISTORY_DETAILS) {
            // The list key is the username followed by the flag as text, so user1 with true gives
            // user1true; position must be below the list size, or get throws
            // IndexOutOfBoundsException.
            List<AlarmRecord> recordList = MissedCallCounter.getInstance().getList(ProfileStore.getUsername(this) + isMissedCall);
            // The cast relies on the current tab being the alarm details tab, which the condition
            // above requires.
            AlarmHistoryDetailFragment detailFragment = (AlarmHistoryDetailFragment) alarmFragment;
            detailFragment.showRecord(recordList.get(position));
        } else {
            // The position and missed-call flag are stored under the keys position and
            // isMissedCall so the screen opened by showFragment receives them.
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putBoolean("isMissedCall", isMissedCall);
            showFragment(ActivityTarget.ALARM_HISTORY_DETAILS, args);
        }
    }
}
