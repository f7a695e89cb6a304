/*
 * Incoming-call screen view for the web overlay contract: it binds the layout and forwards the two
 * button clicks to its presenter. The presenter, in turn, drives the screen through the contract
 * methods: the ring-level label, the ringing web page and its toggle button, the hidden second
 * button and the reject-reason dialog. The presenter must be attached through attachPresenter or
 * setPresenter before onResume or any click, because those call it without a null check.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.call.RootCallScreenActivity;

import unnamed.WebOverlayContract.WebOverlayPresenter;
import unnamed.WebOverlayContract.WebOverlayView;

public class IncomingCallFragment extends BaseFragment2 implements WebOverlayView {

    private WebOverlayPresenter presenter;
    private TextView emergencyCallIndicator;
    private FloatingActionButton muteFab, webFab;
    private WebView webView;
    private ImageView avatarView;

    @Override
    public void attachPresenter(WebOverlayPresenter presenter) {
        setPresenter((WebOverlayPresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources3.LayoutRes.fragment_incoming, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The indicator is looked up in the fragment's own layout first and, when absent, in the
        // host activity if that is a RootCallScreenActivity. It may still be null, which showError
        // and show2 allow for.
        emergencyCallIndicator = (TextView) getView().findViewById(AppResources3.IdRes.tvEmergencyCallIndicator);
        // If no indicator is found, manually search the activity.
        if(emergencyCallIndicator == null) {
            FragmentActivity activity = getActivity();
            if(activity instanceof RootCallScreenActivity) {
                emergencyCallIndicator = (TextView) ((RootCallScreenActivity)activity).findViewById(AppResources3.IdRes.tvEmergencyCallIndicator);
            }
        }
        avatarView = (ImageView) getView().findViewById(AppResources3.IdRes.ivAvatar);
        webFab = (FloatingActionButton) getView().findViewById(AppResources3.IdRes.fabWeb);
        muteFab = (FloatingActionButton) getView().findViewById(AppResources3.IdRes.fabIncomingMute);
        webView = (WebView) getView().findViewById(AppResources3.IdRes.wvIncoming);

        // JavaScript is on for the ringing page. Overview mode and wide viewport scale the page to
        // fit, and LOAD_NO_CACHE fetches the page again on each load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The web button toggles the overlay through onCloseRequested; the second button stops
        // ringing through onRetry.
        webFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onCloseRequested();
            }
        });
        muteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRetry();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.reset();
        presenter.loadAvatar(avatarView);
    }

    @Override
    public void showError(String callType) {
        if(emergencyCallIndicator == null)
            return;
        emergencyCallIndicator.setText(callType);
        // The indicator animates in only when a label is shown; show2 just hides it without an
        // animation.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), AppResources3.AnimRes.tween);
        emergencyCallIndicator.startAnimation(anim);
        emergencyCallIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void show2() {
        if(emergencyCallIndicator == null)
            return;
        emergencyCallIndicator.setVisibility(View.GONE);
    }

    @Override
    public void disableBack() {
        // Called after ringing is stopped, so the button that stopped it disappears.
        muteFab.setVisibility(View.GONE);
    }

    @Override
    public void loadUrl(String url, WebViewClient webViewClient) {
        webView.setVisibility(View.VISIBLE);
        webFab.setVisibility(View.VISIBLE);
        // Activity.setProgress takes 0 to 10000, so WebView's 0 to 100 is scaled, for example 50
        // becomes 5000. The null check skips updates once the fragment is detached.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(getActivity() == null)
                    return;
                getActivity().setProgress(newProgress * 100);
            }
        });

        // The presenter's client handles page errors; this view only shows the WebView and its
        // toggle button.
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    @Override
    public void hide() {
        webView.setVisibility(View.GONE);
        webFab.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        // Shows the overlay again after a toggle and enables the toggle button; hideLoading hides
        // only the WebView, so the button stays to reopen it.
        webFab.setEnabled(true);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        webView.setVisibility(View.GONE);
    }

    @Override
    public void enableBack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog lists the predefined reject reasons. The click re-reads the same array to
        // turn the index into its text, so values[which] is the entry shown.
        builder.setTitle(AppResources3.StringRes.choose_your_reason).setItems(getResources().getStringArray(AppResources3.ArrayRes.predefined_reject_reason), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String[] values = getResources().getStringArray(AppResources3.ArrayRes.predefined_reject_reason);
                presenter.onUrlLoaded(values[which]);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void setPresenter(WebOverlayPresenter presenter) {
        this.presenter = presenter;
    }
}
