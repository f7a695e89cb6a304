/*
 * Lets the user pick a target for the call whose id arrives in the launching intent, then
 * transfers it blind, joins it to another live call, or hands the target back for a consultative
 * transfer. onCreate resolves the core and the call and builds a tabbed pager; each tab's fragment
 * gets a presenter that reports picks to onContactChosen, and the dialpad button offers the same
 * choices for a typed number. The core listener and the failure receiver are registered in
 * onResume and removed in onPause. finishOnPause decides whether onPause ends the call, so paths
 * that leave without ending it clear the flag before finishing.
 */
package com.welsanor.call.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welsanor.call.CallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import android.support.v7.app.AlertDialog;
import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.ActiveCallsPresenter;
import unnamed.BaseFragment2;
import unnamed.BroadcastHelper;
import unnamed.CallHistoryPresenter;
import unnamed.ContactDatabase;
import unnamed.ContactListPresenter;
import unnamed.ContactPickerContract;
import unnamed.ContactPickerFragment;
import unnamed.CursorContactPresenter;
import android.support.v4.app.FragmentManager;
import unnamed.LinphoneListeners;
import unnamed.LinphoneManager;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger2;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.StatusListener;

/**
 * Displays a screen where the user can transfer the current call
 *
 */
public class TransferCallActivity extends CallActivity implements LinphoneListeners.CallStateListener, ContactPickerContract.Presenter.ContactResultCallback {
    /**
     * finishOnPause decides whether leaving the screen ends the call. It starts true and is
     * cleared only on back or up, when the transferred call ends, when the transfer fails, or when
     * returning for a consultative transfer.
     */
    private static final String TAG = "TransferCallActivity";

    // The current view pager showing the transfer options
    private ViewPager viewPager;

    // Layout that will display the loading progress bar
    private FrameLayout loadingLayout;

    // The number selected in the contact dialog
    private String selectedTransferTarget = "";
    /**
     * Position of the checked row in the contact dialog, kept in step with selectedTransferTarget;
     * for a transfer to another call it also indexes the calls found by the current call's id.
     */
    private int selectedIndex = 0;

    // The application's Linphone core instance and the
    // LinphoneCall that is being transferred
    private LinphoneCore linphoneCore;
    /**
     * Resolved once in onCreate; the call state handler compares against it by reference to
     * recognise the call being transferred.
     */
    private LinphoneCall currentCall;

    /**
     * Replaced, not mutated, once the call controls report whether the fourth tab is available.
     */
    private TransferPagerAdapter pagerAdapter;

    /**
     * Read only in onPause.
     */
    private boolean finishOnPause = true;
    /**
     * Presenter of the first tab, kept so onResume and call state changes can refresh the active
     * calls list; null until the pager creates that page.
     */
    private ActiveCallsPresenter activeCallsFragment;
    /**
     * One instance is reused for every register and unregister pair in onResume and onPause.
     */
    private TransferFailedReceiver transferFailedReceiver = new TransferFailedReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, AppResources3.ColorRes.colorPrimaryDark);

        setContentView(AppResources3.LayoutRes.activity_transfer_call);

        Toolbar toolbar = (Toolbar) findViewById(AppResources3.IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a core nothing can be transferred, so the screen closes before the call lookup
        // and the pager are set up.
        linphoneCore = LinphoneManager.getCoreIfAvailable();
        if (linphoneCore == null) {
            // No Linphone core available, finish and go back
            finish();
            return;
        }

        // Load the active Linphone call
        String callId = getIntent().getStringExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID");
        // The call is found from the id string in the intent extra; a missing or unknown id leaves
        // it null and the screen closes.
        currentCall = BroadcastHelper.findCall(linphoneCore, callId);
        if (currentCall == null) {
            finish();
            return;
        }

        updateTitle(currentCall);

        loadingLayout = (FrameLayout) findViewById(AppResources3.IdRes.flLoading);

        // Initialize the view pager with three tabs; the tab count is
        // updated once the call controls report back.
        viewPager = (ViewPager) findViewById(AppResources3.IdRes.vpTransfer);
        // A limit of 3 keeps every page of a four-tab pager alive, so the first tab's presenter
        // stays attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        // Starts with three tabs so the pager has content before the call controls answer; only a
        // successful status callback adds the fourth tab.
        pagerAdapter = new TransferPagerAdapter(getSupportFragmentManager(), 3);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(AppResources3.IdRes.tlTransferType);
        tabLayout.setupWithViewPager(viewPager);

        // Run this after the activity has been set up so the call controls are available
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until onCreate has returned; without call controls the pager
                // keeps its three tabs.
                if (getCallControls() == null) {
                    return;
                }

                // Both outcomes build a new adapter instead of changing the count and re-bind the
                // tab layout so the tab strip matches it.
                getCallControls().onStatusChanged(5, new StatusListener.StatusCallback() {
                            @Override
                            public void onDone() {
                                // Show all four tabs
                                pagerAdapter = new TransferPagerAdapter(getSupportFragmentManager(), 4);
                                viewPager.setAdapter(pagerAdapter);
                                tabLayout.setupWithViewPager(viewPager);
                            }

                            @Override
                            public void onFail() {
                                // Show only the first three tabs
                                pagerAdapter = new TransferPagerAdapter(getSupportFragmentManager(), 3);
                                viewPager.setAdapter(pagerAdapter);
                                tabLayout.setupWithViewPager(viewPager);
                            }
                         });
            }
        });
    }

    // Sets the title of the window to indicate who we're transferring to
    private void updateTitle(LinphoneCall call) {
        // A null call leaves the toolbar title unchanged.
        if (call == null) {
            return;
        }

        LinphoneAddress remoteAddress = call.getRemoteAddress();
        ContactDatabase contactDatabase = new ContactDatabase(this);

        // Looks up a stored display name by the address's user name; when none is found the lookup
        // helper is called instead, otherwise the name is written onto the address so the title
        // below can read it.
        String displayName = contactDatabase.findDisplayName(
                remoteAddress.getUserName());

        if (displayName == null || displayName.length() == 0) {
            BroadcastHelper.lookupContact(
                    this, remoteAddress, getContentResolver());
        }else {
            remoteAddress.setDisplayName(displayName);
        }

        displayName  = remoteAddress.getDisplayName();
        // Prefers the display name and falls back to the user name, both passed through
        // AppUtils.safeUrlDecode; for example an address with no display name and user name 101 is
        // titled with 101.
        String usernameOrDisplay = remoteAddress.getDisplayName() == null
                    || remoteAddress.getDisplayName().length() == 0 ?
                    AppUtils.safeUrlDecode(remoteAddress.getUserName())
                    : AppUtils.safeUrlDecode(remoteAddress.getDisplayName());

        getSupportActionBar().setTitle(getString(AppResources3.StringRes.transfer_to,
                usernameOrDisplay));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so call events and failure broadcasts only
        // arrive while the screen is in the foreground.
        LinphoneManager.addListener((LinphoneListeners) this);
        LocalBroadcastManager.getInstance(this).registerReceiver(
          transferFailedReceiver, new IntentFilter("org.linphone.LinphoneManager.TRANSFER_CALL_FAILED"));
        if (activeCallsFragment != null) {
            // Calls may have changed while the screen was away, so the first tab is refreshed.
            activeCallsFragment.reset();
        }
        getRootService().hideCallView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LinphoneManager.removeListener((LinphoneListeners) this);

        // A failure to unregister is only logged, and onPause still goes on to the end-call check.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                     transferFailedReceiver);
        } catch (IllegalArgumentException iae) {
            Logger2.logError(iae, "Failed to unregister receiver.");
        }

        // Any pause with the flag still set, such as switching to another app, runs endCall.
        if (finishOnPause) {
            endCall();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as back, so it also keeps the call.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishOnPause = false;
    }

    @Override
    public void onCallStateChanged2(LinphoneCall call, LinphoneCall.State state, String stateMessage) {
        // Checks the transferred call's current state; reaching CallEnd or CallReleased closes the
        // screen with the flag cleared, so onPause does not try to end a call that is already
        // over. Every other state change, on any call, only refreshes the active calls tab.
        if (currentCall == call &&
            (call.getState() == LinphoneCall.State.CallEnd || call.getState() == LinphoneCall.State.CallReleased)) {
            // Exit the activity if the call being transferred has ended
            finishOnPause = false;
            finish();
        }else if (activeCallsFragment != null) {
            activeCallsFragment.reset();
        }
    }

    @Override
    public void onContactChosen(final String s, final Map<String, String> phoneNumbers, boolean enableBlind) {
        // Builds one label per entry: the key, plus the value in parentheses when the value is not
        // empty. For example, {101=Desk, 102=} gives the labels 101 (Desk) and 102.
        String[] items = new String[phoneNumbers.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : phoneNumbers.entrySet()) {
            items[i] = entry.getKey();
            items[i] += entry.getValue().equals("") ? "" : " (" +
                entry.getValue() + ")";
            i++;
        }

        // Labels and keys come from the same map, so dialog row i maps to contactKeys.get(i) as
        // long as keySet and entrySet iterate in the same order.
        final List<String> contactKeys = new ArrayList<>(phoneNumbers.keySet());

        // Row 0 is checked at first, so the target is primed with the first key. An empty map
        // makes get(0) throw IndexOutOfBoundsException, so callers must pass at least one number.
        selectedIndex = 0;
        selectedTransferTarget = contactKeys.get(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(TransferCallActivity.this);
        builder.setTitle(s);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                selectedIndex = i;

                selectedTransferTarget = contactKeys.get(selectedIndex);
            }
        });

        // enableBlind shows a single transfer button that joins the current call to another live
        // call; otherwise the user chooses between a consultative and a blind transfer to the
        // picked number.
        if (enableBlind) {
            builder.setPositiveButton(AppResources3.StringRes.button_transfer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The loading overlay stays visible; the screen then leaves through the
                    // call-ended event or the failure broadcast.
                    loadingLayout.setVisibility(View.VISIBLE);

                    // Looks up the calls that share the current call's id and takes the entry at
                    // the checked row.
                    LinphoneCall callToAnother = (LinphoneCall) BroadcastHelper.findCallsByCallId(linphoneCore, currentCall.getCallLog().getCallId()).get(selectedIndex);

                    linphoneCore.transferCallToAnother(currentCall, callToAnother);
                }
            });
        }else {
            builder.setPositiveButton(AppResources3.StringRes.consultative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // No consultation starts here; the name and number are returned to the
                    // starting activity.
                    returnWithConsultation(s, selectedTransferTarget);
                }
            });

            builder.setNegativeButton(AppResources3.StringRes.blind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The number goes straight to the core and finishOnPause stays set.
                    linphoneCore.transferCall(currentCall, selectedTransferTarget);
                }
            });
        }

        builder.show();
    }

    // Returns the given number for a consultative transfer, without a name
    private void returnWithNumber(String number) {
        returnWithConsultation("", number);
    }
    private void returnWithConsultation(String name, String number) {
        // Cleared first so that the finish below does not end the call in onPause.
        finishOnPause = false;

        Intent returnIntent = new Intent();
        // The extras carry the id of the call to transfer from, plus the target's name and number,
        // for the starting activity.
        returnIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID", currentCall.getCallLog().getCallId());
        returnIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME", name);
        returnIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER", number);
        setResult(5, returnIntent);
        finish();
    }

    // Displays a dialog that lets the user transfer to an arbitrary number
    public void onTransferDialpadClicked(final View button) {
        // The button stays hidden while the dialog is open; both dialog buttons and the dismiss
        // listener show it again.
        button.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View transferEditView = getLayoutInflater().inflate(AppResources3.LayoutRes.dialog_transfer_editor, null);

        builder.setView(transferEditView);
        final EditText numberInput = (EditText) transferEditView.findViewById(AppResources3.IdRes.edtTransfer);
        numberInput.requestFocus();

        builder.setPositiveButton(AppResources3.StringRes.consultative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                button.setVisibility(View.VISIBLE);

                // AlertDialog buttons close the dialog after onClick, so an empty entry shows the
                // toast and the user must reopen the dialog.
                if (numberInput.getText().toString().isEmpty()) {
                    Toast.makeText(TransferCallActivity.this, AppResources3.StringRes.transfer_no_number_error,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    returnWithNumber(numberInput.getText().toString());
                    dialog.dismiss();
}
            }
        });

        builder.setNegativeButton(AppResources3.StringRes.blind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                button.setVisibility(View.VISIBLE);

                if (numberInput.getText().toString().isEmpty()) {
                    Toast.makeText(TransferCallActivity.this, AppResources3.StringRes.transfer_no_number_error,
                                   Toast.LENGTH_SHORT).show();
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The same blind transfer as in the contact dialog, with the typed text as the
                    // target.
                    linphoneCore.transferCall(currentCall, numberInput.getText().toString());
                    dialog.dismiss();
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                button.setVisibility(View.VISIBLE);
            }
        });

        builder.show();
    }

    /**
     * Manages the pages of a view pager. Displays either three or four tabs.
     */
    class TransferPagerAdapter extends FragmentPagerAdapter {
        /**
         * Overwritten by the constructor; onCreate only passes 3 or 4.
         */
        int tabCount = 4;

        public TransferPagerAdapter(FragmentManager fm, int numTabs) {
            super(fm);
            tabCount = numTabs;
        }

        @Override
        public BaseFragment2 getItem(int position) {
            // Each call creates a new fragment and a presenter wired to it, with this activity as
            // the result callback, so a pick on any tab can come back through onContactChosen.
            return createFragment(position);
        }

        private BaseFragment2 createFragment(int position) {
            ContactPickerFragment cpvf = new ContactPickerFragment();
            if (position == 0) {
                // Only the first tab's presenter is kept, for later reset calls; a recreated first
                // page replaces the reference.
                activeCallsFragment =  new ActiveCallsPresenter(getApplicationContext(), cpvf, linphoneCore,
                    currentCall.getCallLog().getCallId(), TransferCallActivity.this);
            } else if (position == 1) {
                CallHistoryPresenter callHistoryFragPresenter =
                    new CallHistoryPresenter(getApplicationContext(), cpvf,
                        TransferCallActivity.this);
            } else if (position == 2) {
                        ContactListPresenter contactListPresenter =
                    new ContactListPresenter(getApplicationContext(), cpvf,
                        TransferCallActivity.this);
            } else {
                        // Position 3, and any higher one, gets the cursor-based contact presenter.
                        CursorContactPresenter cursorContPres =
                   new CursorContactPresenter(getApplicationContext(), cpvf,
                      TransferCallActivity.this);
            }

            return cpvf;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle(position);
        }

        /**
         * Titles follow the same position order as createFragment, with position 3 and above
         * sharing the last title.
         */
        private String pageTitle(int position) {
            if (position == 0) {
                return getString(AppResources3.StringRes.active_calls);
            } else if (position == 1) {
                return getString(AppResources3.StringRes.call_history);
            } else if (position == 2) {
                return getString(AppResources3.StringRes.frsip_contacts);
            } else {
                return getString(AppResources3.StringRes.phone_contacts);
            }
        }
    }

    class TransferFailedReceiver extends BroadcastReceiver {
        private TransferFailedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes with the flag cleared, so a failed transfer does not lead onPause to end
            // the call.
            if (intent.getAction().equals("org.linphone.LinphoneManager.TRANSFER_CALL_FAILED")) {
                finishOnPause = false;
                finish();
            }
        }
    }
}
