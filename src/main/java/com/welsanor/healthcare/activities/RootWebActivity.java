package com.welsanor.healthcare.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import unnamed.AppResources3;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;

/**
 * A root Activity for in-app web browsers
 */
public abstract class RootWebActivity extends FragmentActivity {

    private FrameLayout parentWebLayout;
    private WebView webView;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    private boolean showingHomePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources3.layout.activity_web);

        // set the status bar color
        AppUtils.setStatusBarColor(this, getStatusBarColor() == 0 ?
                android.R.color.black : getStatusBarColor());

        // The color getters return color resource ids, and 0 falls back to black. Each getter is
        // called twice, once for the test and once for the value.
        parentWebLayout = findViewById(AppResources3.id.flParentWeb);

        // set the background color
        int backgroundColor = getBackgroundColor() != 0 ?
                getBackgroundColor() : android.R.color.black;
        parentWebLayout.setBackgroundColor(
                ContextCompat.getColor(this, backgroundColor)
        );

        progressBar = findViewById(AppResources3.id.progressBar);
        closeButton = findViewById(AppResources3.id.closeButton);
        // The close button takes the same path as the hardware back key.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showingHomePage = getIntent().getExtras().getBoolean("com.welsanor.key.is_showing_home_page", false);
        closeButton.setVisibility(showingHomePage ? View.GONE : View.VISIBLE);

        webView = findViewById(AppResources3.id.webView);

        // JavaScript and DOM storage let script-driven pages run. Overview mode with a wide
        // viewport fits the page to the screen width, and LOAD_NO_CACHE fetches each page from the
        // network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                      /* This method will be called when the page fails to load */
                Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Read again on every navigation; when the extra is missing it reads as false, and
                // call_request links then fall through to normal loading.
                final boolean handleCustomURLScheme = getIntent().getExtras().getBoolean("com.welsanor.key.handle-custom-url-scheme");

                if (url.startsWith("app://call_request/") && handleCustomURLScheme) {
                    // Get the URI.
                    String uri = url.substring("app://call_request/".length());

                    finish();
                    return true;
                } else if (url.startsWith("app://close_web")) {
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides when a load completes and shows again while a later load runs.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // The page to open; unlike the boolean extras, this one has no default.
        String url = getIntent().getExtras().getString("url");
        webView.loadUrl(url);
    }


    /**
     * Color resource id for the status bar, or 0 for black.
     */
    protected abstract int getStatusBarColor();

    /**
     * Color resource id for the layout background, or 0 for black.
     */
    protected abstract int getBackgroundColor();
}
