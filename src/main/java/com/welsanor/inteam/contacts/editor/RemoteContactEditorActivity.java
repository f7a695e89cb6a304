/*
 * Gives the remote contact editor base a new ThemeColorConfig editor fragment on each call and the
 * dark primary color resource as its theme color.
 */
package com.welsanor.inteam.contacts.editor;

import com.welsanor.chat.activities.RootRemoteContactEditorActivity;
import com.welsanor.inc.inteam.R;

import unnamed.ContactEditorFragment;
import unnamed.ThemeColorConfig;

/**
 * Editor for remote contacts.
 */
public class RemoteContactEditorActivity extends RootRemoteContactEditorActivity {

    @Override
    public ContactEditorFragment createEditorFragment() {
        return new ThemeColorConfig();
    }

    @Override
    public int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }
}
