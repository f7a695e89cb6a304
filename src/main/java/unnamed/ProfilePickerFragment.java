/*
 * Fragment that lists saved profiles grouped by server and lets the user pick one, or select
 * several for deletion. It is the presenter's view and also its adapter's controller and view
 * factory. The presenter pushes lists through showProfiles and selection changes through
 * refreshItem and the selection-mode methods, while row clicks come back through onItemClick and
 * onItemLongClick. Selection mode is an AppCompat action mode: a non-null mActionMode is the mode
 * flag, and the saved bundle carries it across recreation. Picking a profile returns it as the
 * activity result, together with the presenter's modified flag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welsanor.frsiplibrary.activities.profile.ProfileView;
import com.welsanor.frsiplibrary.activities.profile.ServerHeaderView;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

public class ProfilePickerFragment extends BaseFragment implements ProfileContract.PickerView, RecyclerItemController, ItemViewHandler {
    /**
     * Property descriptors for the two lazy fields: entry 0 is the adapter and entry 1 the action
     * mode callback, matching the getters below.
     */
    static final KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ProfilePickerFragment.class), "mAdapter",
                    "getMAdapter()Lcom/welsanor/frsiplibrary/activities/profile/ProfileAdapter;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ProfilePickerFragment.class), "mActionModeCallback",
                    "getMActionModeCallback()Landroid/support/v7/view/ActionMode$Callback;"))};
    public static final Companion Companion = new Companion(null);
    /**
     * Keys for the saved-state bundle: whether an action mode was open, and its title.
     */
    private static final String KEY_ACTION_MODE_STATE = "bundle_key_action_mode_state";
    private static final String KEY_ACTION_MODE_TITLE = "bundle_key_action_mode_title";
    /**
     * Result extras: whether the presenter reports changes, and the chosen profile.
     */
    private static final String KEY_MODIFIED = "profiles_modified_key";
    private static final String KEY_APPLIED = "profile_key";
    private RecyclerView mRecyclerView;
    /**
     * Set through setPresenter; most callbacks use it without a null check, so it must be set
     * before onResume.
     */
    private ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> mPresenter;
    /**
     * Non-null only while the selection action mode is open; onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    /**
     * Created on first read by getMAdapter, which onActivityCreated triggers when it attaches the
     * list.
     */
    private final Lazy mAdapter;
    /**
     * Built once and reused, so restoring and entering selection mode start the mode with the same
     * callback.
     */
    private final Lazy mActionModeCallback;

    /**
     * Only sets up the two lazy values; nothing touches the activity or views until they are first
     * read.
     */
    public ProfilePickerFragment() {
        // lazily creates the adapter, with this fragment as controller and view handler
        final class AdapterInitializer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            /**
             * Passes this fragment as both the RecyclerItemController and the ItemViewHandler.
             */
            public final ProfileAdapter<ServerHeaderView, ProfileView> create() {
                return new ProfileAdapter<ServerHeaderView, ProfileView>(ProfilePickerFragment.this, ProfilePickerFragment.this);
            }

            AdapterInitializer() {
                super(0);
            }
        }
        mAdapter = LazyKt.lazy(new AdapterInitializer());
        // lazily creates the callback of the selection action mode
        final class ActionModeCallbackInitializer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return create();
            }

            public final ActionMode.Callback create() {
                return new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        Integer itemId;
                        if (item != null) {
                            itemId = item.getItemId();
                        } else {
                            itemId = null;
                        }
                        int actionDelete = R.id.action_delete;
                        boolean handled;
                        if (itemId == null || itemId.intValue() != actionDelete) {
                            handled = false;
                        } else {
                            mPresenter.deleteSelectedProfiles();
                            handled = true;
                        }
                        return handled;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        if (mode != null) {
                            MenuInflater inflater = mode.getMenuInflater();
                            if (inflater != null) {
                                inflater.inflate(R.menu.menu_profile, menu);
                            }
                        }
                        return mode != null;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        Logger.debug("onDestroyActionMode");
                        // Runs whether the user closes the bar or exitSelectionMode ends it. The
                        // selection is cleared and mActionMode goes back to null, so
                        // isSelectionMode turns false after either path.
                        mPresenter.clearSelection();
                        mActionMode = null;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                };
            }

            ActionModeCallbackInitializer() {
                super(0);
            }
        }
        mActionModeCallback = LazyKt.lazy(new ActionModeCallbackInitializer());
    }

    /**
     * These untyped ItemViewHandler methods cast the view and forward to the typed versions below;
     * a view of another class throws ClassCastException.
     */
    @Override
    public void bindServerHeader(View view, String server) {
        bindServerHeader((ServerHeaderView) view, server);
    }

    @Override
    public void bindProfile(View view, Profile profile) {
        bindProfile((ProfileView) view, profile);
    }

    @Override
    public void setProfileActivated(View view, boolean activated) {
        setProfileActivated((ProfileView) view, activated);
    }

    @Override
    public View createServerHeaderView() {
        return newServerHeaderView();
    }

    @Override
    public View createProfileView() {
        return newProfileView();
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Casts to the typed presenter; the typed overload logs and ignores null.
        setPresenter((ProfileContract.ProfilePresenter) presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_picker, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether selection mode is open and its title, so onActivityCreated can reopen it
        // after recreation.
        outState.putBoolean(KEY_ACTION_MODE_STATE, mActionMode != null);
        ActionMode actionMode = mActionMode;
        outState.putString(KEY_ACTION_MODE_TITLE, String.valueOf(actionMode != null ? actionMode.getTitle() : null));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires the list once the view exists: linear layout, default animations, dividers (1 is
        // vertical orientation) and the adapter. A missing view or RecyclerView throws.
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            if (recyclerView != null) {
                mRecyclerView = recyclerView;
                RecyclerView list = mRecyclerView;
                list.setLayoutManager(new LinearLayoutManager(list.getContext()));
                list.setItemAnimator(new DefaultItemAnimator());
                list.addItemDecoration(new DividerItemDecoration(list.getContext(), 1));
                list.setAdapter(getMAdapter());
                // If the bundle says selection mode was open, the action mode is reopened with the
                // saved title.
                if (savedInstanceState != null ? savedInstanceState.getBoolean(KEY_ACTION_MODE_STATE) : false) {
                    FragmentActivity activity = getActivity();
                    AppCompatActivity appCompatActivity = activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
                    // Reopening needs an AppCompatActivity; under any other host the mode stays
                    // null.
                    mActionMode = appCompatActivity != null ? appCompatActivity.startSupportActionMode(getMActionModeCallback()) : null;
                    ActionMode actionMode = mActionMode;
                    if (actionMode != null) {
                        actionMode.setTitle(savedInstanceState != null ? savedInstanceState.getString(KEY_ACTION_MODE_TITLE) : null);
                    }
                }
                return;
            }
        }
        throw new RuntimeException("unable to initialize recycler view");
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder builder = new StringBuilder().append("onResume this view:").append(this).append(", mPresenter:");
        Logger.debug(builder.append(mPresenter).toString());
        // setPresenter must have run by now; start is called on every resume, not just the first.
        mPresenter.start();
    }

    /**
     * Returns the chosen profile to the calling activity. A hidden password is first revealed with
     * PasswordCryptor on a background thread, and the activity is finished on the ui thread
     * afterwards; otherwise it finishes at once. With no activity the method only logs an error.
     */
    public void useProfile(final Profile profile) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.error("useProfile error: unable to get activity for the fragment");
        } else if (profile.isPasswordHidden()) {
            // reveals the password in the background, then finishes on the ui thread
            final class RevealPasswordTask extends Lambda implements Function1 {
                @Override
                public Object invoke(Object o) {
                    invoke((AnkoAsyncContext) o);
                    return Unit.INSTANCE;
                }

                public final void invoke(AnkoAsyncContext<ProfilePickerFragment> receiver) {
                    profile.revealPassword(PasswordCryptor.Companion.getInstance(activity));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            finishActivityWithProfile(activity, profile);
                        }
                    });
                }

                RevealPasswordTask() {
                    super(1);
                }
            }
            // The null argument is doAsync's exception handler.
            AsyncKt.doAsync(this, null, new RevealPasswordTask());
        } else {
            finishActivityWithProfile(activity, profile);
        }
    }

    /**
     * Result code -1 is Activity.RESULT_OK; the profile goes in as a Parcelable under KEY_APPLIED,
     * next to the presenter's modified flag, before the activity closes.
     */
    private final void finishActivityWithProfile(Activity activity, Profile profile) {
        StringBuilder builder = new StringBuilder().append("finishActivityWithProfile, modified: ");
        Logger.debug(builder.append(mPresenter.isModified()).append(", applyProfile: ").append(profile).toString());
        Intent intent = new Intent();
        intent.putExtra(KEY_APPLIED, (Parcelable) profile);
        intent.putExtra(KEY_MODIFIED, mPresenter.isModified());
        activity.setResult(-1, intent);
        activity.finish();
    }

    @Override
    public void showProfiles(List profiles) {
        // The raw list goes straight to the adapter, which ignores a list equal to the last one.
        getMAdapter().setProfiles(profiles);
    }

    @Override
    public void enterSelectionMode(String title) {
        FragmentActivity activity = getActivity();
        AppCompatActivity appCompatActivity = activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
        if (appCompatActivity == null) {
            StringBuilder builder = new StringBuilder()
                    .append("enterSelectionMode error: current activity is not AppCompatActivity: ");
            FragmentActivity currentActivity = getActivity();
            String message = builder.append(currentActivity != null ? currentActivity.getLocalClassName() : null).toString();
            throw new IllegalArgumentException(message.toString());
        }
        mActionMode = appCompatActivity.startSupportActionMode(getMActionModeCallback());
        // Throws through showSelectedCount if startSupportActionMode gave no mode.
        showSelectedCount(title);
    }

    @Override
    public void exitSelectionMode() {
        ActionMode actionMode = mActionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean isSelectionMode() {
        return mActionMode != null;
    }

    @Override
    public void showSelectedCount(String title) {
        Logger.debug("updateSelectionModeTitle: " + title);
        if (mActionMode == null) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        ActionMode actionMode = mActionMode;
        if (actionMode != null) {
            actionMode.setTitle(title);
            actionMode.invalidate();
        }
    }

    @Override
    public void refreshItem(int index) {
        getMAdapter().notifyProfileChanged(index);
    }

    public void setPresenter(ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> presenter) {
        // A null presenter is logged and ignored, so any earlier presenter is kept.
        if (presenter != null) {
            mPresenter = presenter;
        } else {
            Logger.warn("trying to setPresenter to null");
        }
    }

    public final ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> getPresenter() {
        ProfileContract.ProfilePresenter<ServerHeaderView, ProfileView> presenter;
        if (mPresenter != null) {
            presenter = mPresenter;
        } else {
            presenter = null;
        }
        return presenter;
    }

    /**
     * Both view factories use the attached activity as the view context and throw when getActivity
     * returns null.
     */
    public ServerHeaderView newServerHeaderView() {
        Object companion = ServerHeaderView.companion;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("cannot get activity");
        }
        Context context = activity;
        return new ServerHeaderView(context);
    }

    public void bindServerHeader(ServerHeaderView view, String server) {
        view.setText(server);
    }

    public ProfileView newProfileView() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("cannot get activity");
        }
        Context context = activity;
        return new ProfileView(context);
    }

    public void bindProfile(ProfileView view, Profile profile) {
        view.setProfile(profile);
    }

    public void setProfileActivated(ProfileView view, boolean activated) {
        view.setActivated(activated);
    }

    @Override
    public boolean isItemChecked(int position) {
        return mPresenter.isItemSelected(position);
    }

    @Override
    public boolean canEnterSelectionMode(int position) {
        return !isSelectionMode();
    }

    @Override
    public boolean onItemClick(int index) {
        if (isSelectionMode()) {
            mPresenter.flipSelection(index);
        } else {
            useProfile(getMAdapter().getProfile(index));
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(int index) {
        if (canEnterSelectionMode(index)) {
            mPresenter.flipSelection(index);
            return true;
        }
        return false;
    }

    /**
     * Returns the lazily created adapter, building it on the first call.
     */
    private final ProfileAdapter<ServerHeaderView, ProfileView> getMAdapter() {
        Lazy adapter = mAdapter;
        KProperty property = $$delegatedProperties[0];
        return (ProfileAdapter<ServerHeaderView, ProfileView>) adapter.getValue();
    }

    private final ActionMode.Callback getMActionModeCallback() {
        Lazy callback = mActionModeCallback;
        KProperty property = $$delegatedProperties[1];
        return (ActionMode.Callback) callback.getValue();
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    /**
     * Holds no members; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
