package com.welsanor.inteam.login.profile;

import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;

/**
 * Profiles screen using the app's theme color.
 */

public class ProfilesActivity extends FrsipProfileActivity {

    /**
     * implement this method to set your theme color
     * @return theme color resource
     */
    @Override
    public int getThemeColorResId() {
        // Dark primary shade, the same theme color the conference and messaging screens use.
        return com.welsanor.inc.inteam.R.color.colorPrimaryDark;
    }
}
