/*
 * Base activity that makes subclasses name a layout resource and returns the application cast to
 * FrsipApplication, so the running application must be of that type.
 */
package com.welsanor.frsiplibrary.activities;

import android.support.v7.app.AppCompatActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

public abstract class FrsipBaseActivity extends AppCompatActivity {

    public abstract int getLayoutResId();

    public boolean isApplicationReady(){
        return getFrsipApplication().isTablet();
    }

    public FrsipApplication getFrsipApplication(){
        return (FrsipApplication) getApplication();
    }
}
