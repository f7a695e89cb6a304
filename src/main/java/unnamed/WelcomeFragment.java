/*
 * Shows the setup welcome screen by inflating its layout without attaching it, leaving the
 * fragment framework to add it to the container.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(AppResources.LayoutRes.setup_welcome, container, false);
		return view;
	}
}
