/*
 * Splash screen that shows a layout briefly and then opens the subclass's login activity. onCreate
 * applies an optional status bar colour and passes any incoming data URI to an existing
 * RootLoginActivity instance. It then locks the orientation and builds the forward intent carrying
 * the same data. When auto-start is on it also copies the number-to-call extra, then posts the
 * launch 750 ms later. onDestroy drops the pending post so a destroyed splash never opens the next
 * screen.
 */
package org.linphone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import org.linphone.setup.RootLoginActivity;

import unnamed.AppResources3.BoolRes;
import unnamed.AppResources3.LayoutRes;
import unnamed.AppUtils;

public abstract class RootSplashActivity extends FrsipBaseActivity {

    /**
     * Holds the delayed launch so onDestroy can cancel it.
     */
    private Handler handler;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RootLoginActivity loginActivity = RootLoginActivity.getInstance();
        // 0 means leave the status bar colour as it is.
        int statusBarColor = getStatusBarColor();
        if(statusBarColor != 0){
            AppUtils.setStatusBarColor(this, statusBarColor);
        }

        // Only when a login activity instance exists and this launch carried a data URI, which is
        // then set on that activity's intent.
        if(loginActivity != null && getIntent().getData() != null) {
            loginActivity.getIntent().setData(getIntent().getData());
        }
        if (getResources().getBoolean(BoolRes.isTablet)) {
            // for tablets, force landscape view
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // for phones, force portrait view
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        int resId = getLayoutResId();
        // A layout id of 0 selects the default launcher layout.
        setContentView(resId == 0 ? LayoutRes.launcher : resId);
        handler = new Handler();

        Intent intent = new Intent(this, getNextActivityClass());
        intent.setData(getIntent().getData());

        // The number extra is copied only when auto-start is on and the extra is present.
        if (AppUtils.isAutoStart(this) && getIntent().getStringExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL") != null){
            intent.putExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL",
                    getIntent().getStringExtra("com.welsanor.DeepLinkActivtiy.NUMBER_TO_CALL"));
        }

        // After 750 ms the next activity starts with no animation. finish keeps the splash off the
        // back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }, 750);
    }

    protected abstract int getStatusBarColor();
    protected abstract Class<? extends RootLoginActivity> getNextActivityClass();

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // A null token removes every pending callback and message, including the delayed
            // launch.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
