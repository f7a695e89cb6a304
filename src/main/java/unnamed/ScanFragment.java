package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.linphone.setup.RootLoginActivity;

/**
 * The first screen of the login activity when the stored account can sign in by itself: the app's
 * picture alone, which then moves (as the shared element "scan") into the login form, where the
 * sign-in runs. The move starts on its own after SHOW_MILLIS, or at once when the user taps.
 */
public class ScanFragment extends Fragment {

    static final long SHOW_MILLIS = 800;

    private ImageView image;
    private final Handler handler = new Handler();
    private boolean started;

    private final Runnable startTransition = new Runnable() {
        @Override
        public void run() {
            moveToLogin();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        image = new ImageView(inflater.getContext());
        image.setImageResource(inflater.getContext().getApplicationInfo().icon);
        ViewCompat.setTransitionName(image, "scan");
        int size = Math.round(96 * getResources().getDisplayMetrics().density);
        root.addView(image, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLogin();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(startTransition, SHOW_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(startTransition);
    }

    private void moveToLogin() {
        if (started || !(getActivity() instanceof RootLoginActivity)) {
            return;
        }
        started = true;
        handler.removeCallbacks(startTransition);
        ((RootLoginActivity) getActivity()).startScanTransition(image, this);
    }
}
