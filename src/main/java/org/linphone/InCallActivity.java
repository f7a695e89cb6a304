package org.linphone;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.CallInProgressFragment;
import unnamed.LinphoneManager;

/**
 * The legacy in-call screen: it hosts CallInProgressFragment (the outgoing-call indicator) above a
 * speaker button. LinphoneManager reaches the running screen through getInstance to swap the
 * speaker icon when the audio route changes; videoEnabled tells the call presenter that the
 * screen shows video.
 */
public class InCallActivity extends FragmentActivity {
    private static InCallActivity instance;
    public static boolean videoEnabled;

    public ImageView speakerButton;
    public Drawable speakerOnIcon;
    public Drawable speakerOffIcon;
    private CallInProgressFragment callFragment;

    /** The screen while it exists, else null. */
    public static InCallActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        speakerOnIcon = new ColorDrawable(Color.GREEN);
        speakerOffIcon = new ColorDrawable(Color.GRAY);
        speakerButton = new ImageView(this);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneManager manager = LinphoneManager.getInstance();
                if (manager == null) {
                    return;
                }
                if (manager.speakerOn) {
                    manager.speakerOff();
                } else {
                    manager.speakerOn();
                }
                refreshCallControls();
            }
        });
        root.addView(speakerButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        setContentView(root);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new CallInProgressFragment())
                    .commit();
        }
    }

    /** Called by the call fragment when it attaches, so the controls can refresh it. */
    public void bindCallFragment(CallInProgressFragment fragment) {
        callFragment = fragment;
    }

    /** Shows the speaker state and the call indicator as they are now. */
    public void refreshCallControls() {
        LinphoneManager manager = LinphoneManager.getInstance();
        boolean speaker = manager != null && manager.speakerOn;
        if (speakerButton != null) {
            speakerButton.setImageDrawable(speaker ? speakerOnIcon : speakerOffIcon);
        }
        if (callFragment != null && callFragment.progressView != null) {
            callFragment.updateCallIndicator();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        callFragment = null;
        super.onDestroy();
    }
}
