/*
 * Shared state and helpers for choosers: a host to launch from (an Activity, a Fragment or a
 * BaseFragment2), the request code, a target directory name, a compression flag and optional
 * intent extras. Subclasses start intents through startChooserActivity and normalise returned
 * paths with setFilePath before processing them. startChooserActivity and getContext pick the host
 * in the same order, activity first, then activityHost, then fragment. The constructor sets only
 * activity, so fragment, activityHost and extras stay null unless a subclass assigns them, and
 * filePath stays null until setFilePath runs.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public abstract class ChooserBase {

    protected Activity activity;

    protected Fragment fragment;

    protected BaseFragment2 activityHost;

    protected int requestCode;

    protected String filePath;

    protected String directoryName;

    protected boolean compressImage;

    protected Bundle extras;

    public ChooserBase(Activity activity, int requestCode, String directoryName, boolean shouldCompress) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.directoryName = directoryName;
        this.compressImage = shouldCompress;
    }

    /**
     * getOrCreateDirectory already creates the folders when they are missing, so this check runs
     * mkdirs again on the same absolute path only if the directory still does not exist
     * afterwards.
     */
    protected void ensureDirectory() {
        File dir = new File(StorageDirs.getOrCreateDirectory(directoryName));
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @SuppressLint("NewApi")
    protected void startChooserActivity(Intent intent) {

        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (activityHost != null) {
            activityHost.getHostActivity().startActivityForResult(intent, requestCode);
        } else if (fragment != null) {
            fragment.getActivity().startActivityForResult(intent, requestCode);
        }
    }

    protected void setFilePath(String path) {
        filePath = path;

        if (filePath.matches("https?://\\w+\\.googleusercontent\\.com/.+")) {
            filePath = path;
        }

        if (filePath.startsWith("file://")) {
            filePath = path.substring(7);
        }
    }

    @SuppressLint("NewApi")
    protected Context getContext() {

        if (activity != null) {
            return activity.getApplicationContext();
        } else if (activityHost != null) {
            return activityHost.getHostActivity().getApplicationContext();
        } else if (fragment != null) {
            return fragment.getActivity().getApplicationContext();
        }

        return null;
    }
}
