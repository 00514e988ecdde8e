/*
 * Shows either a web page or a bundled drawable inside a WebView with a progress bar. onCreate
 * reads a "url" extra, or a "resource" extra only when no url is given. It configures the WebView
 * and loads the page, or builds a small HTML page whose img source is the drawable's entry name,
 * resolved against the android_res/drawable base URL. A WebViewClient keeps link navigation inside
 * the view and shows the progress bar while a page loads. The button handlers step back, step
 * forward, reload, or return to the starting url.
 */
package com.brimelor.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class RadiodaysWebViewActivity extends ConferenceActivity {

    public final static String URL = "url";
    public final static String RESOURCE = "resource";
    public static String DEFAULT_URL = "http://www.google.co.uk";

    private WebView webView;
    private ProgressBar webViewProgress;

    private String url;
    /**
     * Stays 0 when no resource extra is given, and onCreate treats 0 as no resource.
     */
    private int resId;

    // -----------------------------------------------------
    // Lifecicle
    // -----------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(URL)) {
                url = extras.getString(URL);
            } else if (extras.containsKey(RESOURCE)) {
                resId = extras.getInt(RESOURCE);
            }
        }
        webViewProgress = (ProgressBar) findViewById(R.id.progress);

        webView = (WebView) findViewById(R.id.webPage);
        webView.setWebViewClient(getWebViewClient());
        // An initial scale of 1 percent, with overview mode and a wide viewport, lets the page
        // open zoomed out to fit as far as the WebView allows.
        webView.setInitialScale(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        // When neither extra was supplied, nothing is loaded and the WebView stays blank.
        if ( url != null ) {
            webView.loadUrl(url);
        } else if ( resId != 0 ) {
            // getResourceEntryName returns the bare name of the drawable, so the img src is a
            // relative name that the base URL below resolves inside the app's drawables.
            String imageId = getResources().getResourceEntryName(resId);
            String html = "<html><head><title>" + "TITLE!!!" + "</title></head><body>" + "<img src='" + imageId +
                    "'/></body></html>";

            webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF-8",
                    null);
        }

    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewProgress.setVisibility(View.VISIBLE);
            }

            // Loading the url in the same view and returning true keeps followed links inside this
            // WebView instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Hidden with INVISIBLE rather than GONE, so the bar still keeps its space in the
                // layout.
                webViewProgress.setVisibility(View.INVISIBLE);
            }
        };
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        onBackPressed();
    }

    // -----------------------------------------------------
    // onClickListener
    // -----------------------------------------------------
    public void onPreviousButtonListener(View v) {
        if ( webView.canGoBack() ) {
            webView.goBack();
        }
    }

    public void onNextButtonListener(View v) {
        if ( webView.canGoForward() ) {
            webView.goForward();
        }
    }

    public void onRefreshButtonListener(View v) {
        webView.reload();
    }

    public void onHomeButtonListener(View v) {
        // When the page came from a resource, url is null and Home does nothing.
        if ( url == null ) {
            return;
        }
        webView.loadUrl(url);
    }
}
