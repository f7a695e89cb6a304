/*
 * Inflates, on creation, the one-to-one detail page layout, the same layout
 * FrsipOneToOneDetailPageActivity shows.
 */
package com.welsanor.messaging.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.AppResources;

public abstract class FrsipEditContactDetailActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(AppResources.AlertLayoutIds.activity_one_to_one_detail_page);
    }
}
