/*
 * Inflates, on creation, the one-to-one detail page layout and adds nothing else, so subclasses
 * add any behavior.
 */
package com.welsanor.messaging.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.AppResources;

/**
 * Hosts the details page of the conversation
 *
 */

public abstract class FrsipOneToOneDetailPageActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(AppResources.AlertLayoutIds.activity_one_to_one_detail_page);
    }
}
