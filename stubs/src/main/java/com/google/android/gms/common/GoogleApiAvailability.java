// Stand-in for Google Play services' GoogleApiAvailability (not served): Play services count as
// available only where the package com.google.android.gms is installed and enabled on the device
// (under Robolectric: where a test installs it), so by default they are reported missing.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, 0);
    }

    /** SUCCESS, SERVICE_MISSING, SERVICE_DISABLED, or SERVICE_VERSION_UPDATE_REQUIRED when the
     *  installed version code is below minApkVersion. */
    @SuppressWarnings("deprecation")
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        if (info.versionCode < minApkVersion) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        return ConnectionResult.SUCCESS;
    }
}
