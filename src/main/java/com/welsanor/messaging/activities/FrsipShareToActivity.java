package com.welsanor.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingService;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ChatListFragment;
import android.support.v4.content.ContextCompat;
import unnamed.FileUtil;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger2;

/**
 * Displays the list of contacts/rooms to which a file is being shared
 *
 */

public abstract class FrsipShareToActivity extends FragmentActivity {

    private static final String TAG = "FrsipShareToActivity";
    /**
     * Paths collected by handleIntent() before the sign-in check, so they can be forwarded to the
     * login screen.
     */
    private ArrayList<String> pendingFiles = new ArrayList<>();

    private RelativeLayout headerLayout;
    private ChatLogReceiver chatLogReceiver;
    private boolean contentFragmentAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((FrsipApplication) getApplication()).onAccountChanged();
        Logger2.log("onCreate() getIntent().getAction() = " + getIntent().getAction() + ", getIntent().getType() = " + getIntent().getType());
        ((FrsipApplication) getApplication()).onAccountChanged();
        FrsipMessagingService service = ((MessagingApplication) getApplication()).getMessagingService();
        // True when no service is running, or when it is running but the messaging data store is
        // not yet available.
        boolean isServiceNull = service == null
                || (((MessagingApplication) getApplication()).getMessagingService() != null && Messaging.getInstance().getDataStore() == null);
        // True only when the account is valid and the service or its data store is missing.
        boolean isNotConnected = !isAccountInvalid() && isServiceNull;
        boolean isMessagingEnabled = AppUtils.isMessagingEnabled(this);
        // Must run before the sign-in check so the login intent carries the collected paths.
        handleIntent();
        if (!isNotConnected && !isSignedIn()) {
            Logger2.log("not signed in and filesToBeShared = " + getPendingFiles().size());

            // Forwards the original action and the collected paths under "filesToBeShared".
            // handleIntent() reads that same extra when an intent has no MIME type.
            Intent intent = new Intent(this, getLoginActivityClass());
            intent.setAction(getIntent().getAction());
            intent.putExtra("filesToBeShared", getPendingFiles());
            // CLEAR_TOP with SINGLE_TOP reuses an existing login activity in the task instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {

            setContentView(AppResources.AlertLayoutIds.activity_share_to);
            headerLayout = (RelativeLayout) findViewById(AppResources.AlertViewIds.rlHeader);
            // load action bar dark theme color as a fallback value
            int recoverHeaderColor = getHeaderBackground() == 0 ?
                    AppResources.ColorRes.action_bar_holo_dark_theme
                    : getHeaderBackground();
            headerLayout.setBackgroundResource(recoverHeaderColor);

            // Created only on this path. A fetch broadcast adds the content fragment, which covers
            // the branch where only the service is started and no fragment is shown yet.
            chatLogReceiver = new ChatLogReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(chatLogReceiver, new IntentFilter("com.welsanor.messaging.chat.log.did.fetch"));

            // Checked in order. The service-start branch is reached only with an invalid account,
            // because a valid account with a missing service or store is caught by isNotConnected
            // first.
            if (!isMessagingEnabled) {
                Logger2.log("not connected and service is null");
                showMessage(getString(AppResources.StringResources.not_supported));
            } else if (isNotConnected) {
                Logger2.log("not connected and service is null");
                showMessage(getString(AppResources.StringResources.network_error));
            } else if (isServiceNull) {
                Logger2.log("only sevice is null");
                startMessagingService();
            } else {
                Logger2.log("connected and service is not null");

                // savedInstanceState is non-null on recreation,
                // so the fragment is only added on the first creation
                if (savedInstanceState == null) {
                    showContentFragment();
                }
            }
            // setStatusBarColor exists from API 21. It takes effect only with system bar
            // backgrounds drawn and translucent status cleared.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, getStatusBarColor()));
            }
        }
    }

    /**
     * @return the resource ID of the color to style the status bar with.
     */
    @ColorRes
    public abstract int getStatusBarColor();

    @ColorRes
    public abstract int getHeaderBackground();

    /**
     * @return the element class of the the type which extends from {@link Activity}
     * which will be opened if the user is not logged in.
     */
    public abstract Class<? extends Activity> getLoginActivityClass();

    /**
     * App should start the {@link FrsipMessagingService} if the messaging service is not running.
     */
    public abstract void startMessagingService();

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK finishes the activity.
     */
    public void showMessage(String errorMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(AppResources.StringResources.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public ArrayList<String> getPendingFiles() {
        return pendingFiles;
    }

    /**
     * With a MIME type, reads EXTRA_STREAM: one URI for SEND, a list for SEND_MULTIPLE. Other
     * actions add nothing. Without a type, reads the "filesToBeShared" paths. If those are absent,
     * the error dialog's OK finishes the activity.
     */
    private void handleIntent() {
        String type = getIntent().getType();
        ArrayList<String> filesToBeShared = getIntent().getStringArrayListExtra("filesToBeShared");
        if (type != null) {
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                addSharedUri((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList != null) {
                    for (Uri imageUri : uriList) {
                        addSharedUri(imageUri);
                    }
                }
            }
        } else {
            if (filesToBeShared != null) {
                for (String path : filesToBeShared) {
                    addFile(path);
                }
            } else {
                showMessage(getString(AppResources.StringResources.share_to_file_corrupted));
            }
        }
    }

    /**
     * Sets the shared file path
     *
     * @param imageUri the uri of the shared file
     */
    private void addSharedUri(Uri imageUri) {
        String path = FileUtil.getPathFromUri(this, imageUri);
        addFile(path);
    }

    /**
     * Adds the file path to the array of pending files
     *
     * @param filePath the path of the file to be shared
     */
    private void addFile(String filePath) {
        // No deduplication: a path shared twice is added twice.
        pendingFiles.add(filePath);
        Logger2.log(filePath);
    }

    /**
     * Shows the share fragment in the content frame
     */
    protected void showContentFragment() {
        // Can run more than once: from onCreate and again on every fetch broadcast. Adds only once.
        if (contentFragmentAdded
                || getSupportFragmentManager().findFragmentById(AppResources.AlertViewIds.frameLayout) != null) {
            return;
        }
        contentFragmentAdded = true;
        getSupportFragmentManager().beginTransaction().add(AppResources.AlertViewIds.frameLayout, getShareFragment()).commitAllowingStateLoss();
    }

    /**
     * @return the fragment shown in the content frame
     */
    protected abstract ChatListFragment getShareFragment();

    /**
     * @return the login status of the user
     */
    protected abstract boolean isSignedIn();

    protected abstract boolean isAccountInvalid();

    /**
     * Unregister the broadcast receiver
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // chatLogReceiver exists only on the non-login path, so here it may be null or never
        // registered. An IllegalArgumentException from unregistering is ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatLogReceiver);
        } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Listens to broadcast signal announcing the completion of messages fetch
     */
    class ChatLogReceiver extends BroadcastReceiver {
        private ChatLogReceiver() {}

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Adds the share fragment when the chat log fetch completes.
            if (intent != null && intent.getAction().equals("com.welsanor.messaging.chat.log.did.fetch")) {
                showContentFragment();
            }
        }
    }
}
