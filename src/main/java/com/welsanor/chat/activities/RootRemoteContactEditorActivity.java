/*
 * Base for the contact editor screen. It colours the status bar from the subclass's colour, black
 * when that is zero. On first creation only, it inserts the subclass's editor fragment into the
 * container, so a recreated activity keeps its restored fragment.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipEditContactDetailActivity;

import unnamed.AppResources;
import unnamed.ContactEditorFragment;
import unnamed.AppUtils;

public abstract class RootRemoteContactEditorActivity extends FrsipEditContactDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setStatusBarColor(this, getThemeColorRes() == 0 ? android.R.color.black : getThemeColorRes());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.flFragmentContainer, createEditorFragment())
                .commit();
        }
    }
    
    public abstract int getThemeColorRes();
    public abstract ContactEditorFragment createEditorFragment();
}
