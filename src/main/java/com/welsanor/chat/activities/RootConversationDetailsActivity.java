/*
 * Sets up the one-to-one detail screen. It colours the status bar, black when the subclass returns
 * zero, and records in CallState that a one-to-one chat is open. The selected contact is found by
 * the IM user id from the intent. On first creation only, it places the subclass's detail fragment
 * in the container.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;

import unnamed.AppResources;
import unnamed.ContactDatabase;
import unnamed.CallState;
import unnamed.SelectedContact;
import unnamed.AppUtils;

public abstract class RootConversationDetailsActivity extends FrsipOneToOneDetailPageActivity {

    @Override
    public void onCreate(Bundle inflater) {
        super.onCreate(inflater);

        AppUtils.setStatusBarColor(this, getThemeColorRes() == 0 ? android.R.color.black : getThemeColorRes());
        // getExtras() is dereferenced directly, so the screen must be started with extras.
        String jid = getIntent().getExtras().getString("com.welsanor.messaging.application.MessagingApplication.JID");
        ContactDatabase database = new ContactDatabase(this);
        CallState.inOneToOne = true;
        CallState.inGroup = false;
        CallState.selectedContact = database.findByImUser(jid);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding it again would duplicate it.
        if (inflater == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.flFragmentContainer, createDetailFragment()).commit();
        }
    }

    public abstract int getThemeColorRes();
    public abstract SelectedContact createDetailFragment();
}
