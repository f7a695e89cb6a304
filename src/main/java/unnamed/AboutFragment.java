/*
 * Builds the About tab from its layout: the app name, a version line filled from the package's
 * versionName, and an account line that appears only when ProfileStore holds a username.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsanor.inc.inteam.R;

/**
 * The About tab of the main screen: the app's name, its version and the signed-in account.
 */
public class AboutFragment extends BaseFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.tvAboutAppName)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, getVersionName()));
        String username = ProfileStore.getUsername(getContext());
        String address = ProfileStore.getAddress(getContext());
        TextView accountView = view.findViewById(R.id.tvAboutAccount);
        // Without a username the account line is hidden rather than shown half empty; a missing
        // address becomes "" so the format string still gets both of its arguments.
        if (username != null && !username.isEmpty()) {
            accountView.setText(getString(R.string.about_account, username, address != null ? address : ""));
            accountView.setVisibility(View.VISIBLE);
        } else {
            accountView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Returns "" when the package lookup fails or the package has no versionName, so the version
     * line is shown with an empty version instead of failing.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
