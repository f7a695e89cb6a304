/*
 * Hosts the profile picker: it sets the layout, colors the status bar, configures the toolbar and
 * pairs a profile list fragment with a presenter. On recreation it looks up the fragment by a
 * fixed tag and passes on any presenter that fragment carries, so the factory can reuse it rather
 * than rebuild from the bundle. Otherwise a new fragment is created and added. The activity saves
 * state through the presenter, reports its modified flag when leaving through the up arrow, and
 * detaches it in onDestroy.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import unnamed.DefaultProfileRepository;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import unnamed.Logger2;
import unnamed.ProfileContract;
import unnamed.ProfilePickerFragment;
import unnamed.R;
import unnamed.AppUtils;
import unnamed.ToolbarKt;

public class FrsipProfileActivity extends FrsipBaseActivity {

    public static final Companion companion = new Companion();

    /**
     * Set only in onCreate. Each later reader throws Kotlin's uninitialized-property exception
     * while it is still null, so saveState, the up-arrow exit and onDestroy all need onCreate to
     * have run.
     */
    private ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> presenter;

    @Override
    protected void onSaveInstanceState(Bundle state) {
        ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> currentPresenter = this.presenter;
        if (currentPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }
        currentPresenter.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setContentView(this.getLayoutResId());
        AppUtils.setStatusBarColor((Activity) this, getThemeColorResId());
        ToolbarKt.setupToolbar(this, R.id.toolbar, (Function1) ProfileActionBarConfigurer.INSTANCE);
        // The tag is the one used in the transaction below, so a fragment found here was added by
        // an earlier instance of this screen.
        Fragment existingFragment = this.getSupportFragmentManager().findFragmentByTag("FrsipProfileFragment");
        boolean isProfileFragment = existingFragment instanceof ProfilePickerFragment;
        ProfileContract.ProfilePresenter existingPresenter = null;
        ProfilePickerFragment profileFragment = (ProfilePickerFragment) (!isProfileFragment ? null : existingFragment);
        if (profileFragment != null) {
            existingPresenter = profileFragment.getPresenter();
        }

        // Taken before the fallback replaces a null fragment, so the add transaction at the end
        // runs only for a fragment created in this call.
        boolean found = profileFragment != null;
        if (profileFragment == null) {
            profileFragment = createProfileFragment();
        }

        // Creates the profile handler lazily, only when the presenter does not already have one
        final class PresenterProvider extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            public final DefaultProfileRepository create() {
                return new DefaultProfileRepository((Context) FrsipProfileActivity.this);
            }

            PresenterProvider() {
                super(0);
            }
        }

        Function0 profileHandlerProvider = (Function0) new PresenterProvider();
        // The factory links presenter and fragment both ways, so after this call the fragment's
        // presenter and this field are the same object.
        this.presenter = (ProfileContract.ProfilePresenter) FrsipProfilePresenter.companion.createPresenter(existingPresenter, profileHandlerProvider, (ProfileContract.ProfileView2) profileFragment, savedState);
        if (!found) {
            FragmentTransaction fragmentManager = this.getSupportFragmentManager().beginTransaction();
            // The fixed tag is what lets the lookup above find this fragment after the activity is
            // recreated.
            fragmentManager.replace(R.id.profile_root_frame_layout, (Fragment) profileFragment, "FrsipProfileFragment");
            fragmentManager.commit();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_profile_picker;
    }

    public final ProfilePickerFragment createProfileFragment() {
        return new ProfilePickerFragment();
    }

    public int getThemeColorResId() {
        return R.color.accent_material_light;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId;
        if (item != null) {
            itemId = item.getItemId();
        } else {
            itemId = null;
        }

        // Only the toolbar's up arrow (android.R.id.home) is handled here; a null item or any
        // other id goes to the default handling.
        if (itemId == null || itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finishWithSelectedProfiles();
        return true;
    }

    /**
     * Sends the presenter's modified flag back under profiles_modified_key with result code -1
     * (RESULT_OK), even when nothing changed.
     */
    private final void finishWithSelectedProfiles() {
        StringBuilder message = (new StringBuilder()).append("finishActivity, modified: ");
        ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> currentPresenter = this.presenter;
        if (currentPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        message.append(currentPresenter.isModified()).append(", without profile selected");
        Logger2.debug(message.toString());
        Intent result = new Intent();
        ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> resultPresenter = this.presenter;
        if (resultPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        result.putExtra("profiles_modified_key", resultPresenter.isModified());
        this.setResult(-1, result);
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the one from the up arrow, so this screen always
        // leaves with the slide-down animation and no enter animation.
        this.overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.debug("activity onDestroy");
        ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> currentPresenter = this.presenter;
        if (currentPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        // The presenter drops only its view reference here; its list and selection stay in memory.
        currentPresenter.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
