/*
 * A list row that shows a profile's extension on the left and an access label on the right: the QR
 * code label, the password label or the no-password label. Every row shares static layout params,
 * paddings and label strings, which the first constructor call creates through the defaults
 * object. setProfile then fills the two text views and can be called again when a row is reused
 * for another profile.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.Profile;
import unnamed.R;

public final class ProfileView extends LinearLayout {
    /**
     * Only instance of the defaults holder; its private constructor means rows reach
     * initialization through this field alone.
     */
    public static final ProfileViewDefaults defaults = new ProfileViewDefaults();
    private static int horizontalPadding;
    private static int verticalPadding;
    private static String withPassword;
    private static String withoutPassword;
    private static String fromQrCode;
    /**
     * Guards initStaticResources; while it is false, the layout params, paddings and labels below
     * have not been created yet.
     */
    private static boolean initialized = false;
    private static AbsListView.LayoutParams profileLayoutParams;
    private static LinearLayout.LayoutParams extLayoutParams;
    private static LinearLayout.LayoutParams pwdLayoutParams;
    private final TextView titleView;
    private final TextView detailView;
    private Profile profile;

    public ProfileView(@NonNull final Context context) {
        super(context);
        // Must run before the layout params and paddings below are read, since on the very first
        // row they are still null.
        defaults.initStaticResources(context);
        // setElevation exists only from API 21, so older devices get a flat row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setElevation(5f);
        setOrientation(HORIZONTAL);
        setLayoutParams(profileLayoutParams);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setMaxLines(1);
        // A zero width with weight 1 lets the title take all the width left over after the detail
        // view's wrap-content width; the same params object is shared by every row.
        extLayoutParams.weight = 1f;
        addView(titleView, extLayoutParams);

        detailView = new TextView(context);
        detailView.setGravity(Gravity.CENTER_VERTICAL);
        detailView.setMaxLines(1);
        addView(detailView, pwdLayoutParams);

        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.recycler_row_selected_background);
    }

    public static void setHorizontalPadding(int horizontalPadding) {
        ProfileView.horizontalPadding = horizontalPadding;
    }

    public static void setProfileLayoutParams(AbsListView.LayoutParams profileLayoutParams) {
        ProfileView.profileLayoutParams = profileLayoutParams;
    }

    public static void setExtLayoutParams(LinearLayout.LayoutParams extLayoutParams) {
        ProfileView.extLayoutParams = extLayoutParams;
    }

    public static void setWithPassword(String withPassword) {
        ProfileView.withPassword = withPassword;
    }

    public static void setInitialized(boolean initialized) {
        ProfileView.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setVerticalPadding(int verticalPadding) {
        ProfileView.verticalPadding = verticalPadding;
    }

    public static void setPwdLayoutParams(LinearLayout.LayoutParams pwdLayoutParams) {
        ProfileView.pwdLayoutParams = pwdLayoutParams;
    }

    public static void setWithoutPassword(String withoutPassword) {
        ProfileView.withoutPassword = withoutPassword;
    }

    public static void setFromQrCode(String fromQrCode) {
        ProfileView.fromQrCode = fromQrCode;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * A null profile blanks both texts. The enabled flag is checked before the PIN, so an enabled
     * profile with a PIN still shows the QR code label; a disabled one with a PIN shows the
     * password label, and one without a PIN shows the no-password label.
     */
    public void setProfile(@Nullable final Profile profile) {
        this.profile = profile;
        titleView.setText(profile == null ? "" : profile.getExtension());
        detailView.setText(profile == null ? "" :
                profile.isEnabled() ? fromQrCode :
                        profile.hasPin() ? withPassword : withoutPassword);
    }

    public static final class ProfileViewDefaults {
        private ProfileViewDefaults() {}

        // Shared layout params, paddings and labels are created once for all rows
        public void initStaticResources(@NonNull final Context context) {
            // The flag is set before the values are built, and once it is true later contexts are
            // ignored, so the labels keep the strings from the first context passed.
            if (!isInitialized()) {
                setInitialized(true);
                // Rows fill the list's width and are 50 dp tall; the paddings below are 20 dp at
                // the sides and 5 dp at top and bottom.
                setProfileLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AppUtils.dpToPx(context, 50)));
                setExtLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                setPwdLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                setHorizontalPadding(AppUtils.dpToPx(context, 20));
                setVerticalPadding(AppUtils.dpToPx(context, 5));
                setWithPassword(context.getResources().getString(R.string.with_password));
                setWithoutPassword(context.getResources().getString(R.string.without_password));
                setFromQrCode(context.getString(R.string.qr_code));
            }
        }
    }
}
