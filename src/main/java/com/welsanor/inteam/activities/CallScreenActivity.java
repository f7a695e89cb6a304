/*
 * Supplies the shared call screen base with two colors, both taken from this app's primary color
 * resources.
 */
package com.welsanor.inteam.activities;

import android.content.Context;

import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.inc.inteam.R;

import android.support.v4.content.ContextCompat;

/**
 * Inteam CallScreenActivity.
 */

public final class CallScreenActivity extends RootCallScreenActivity {

    @Override
    protected int getPrimaryColor() {
        // Resolves the resource into an actual ARGB color value through ContextCompat, whereas
        // initCallFragment hands back only the bare resource id.
        return ContextCompat.getColor((Context) this, R.color.colorPrimary);
    }

    @Override
    protected int initCallFragment() {
        return R.color.colorPrimaryDark;
    }
}
