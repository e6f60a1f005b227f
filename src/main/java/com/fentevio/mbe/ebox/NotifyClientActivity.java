/*
 * Shows a promotional web page in an in-app WebView, but only for a signed-in user, meaning a
 * "user" entry exists in the "userInfo" preferences. Without that entry the session is closed
 * through Helpers. The page address comes from the launching intent's "promourl" extra, and when
 * it is absent the activity hands off to ContentActivity. The inner WebViewClient keeps followed
 * links inside the view and shows or hides the loading spinner as pages start, finish or fail.
 */
package com.fentevio.mbe.ebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fentevio.mbe.ebox.Helpers.Helpers;

public class NotifyClientActivity extends AppCompatActivity {

    private ProgressBar loading;
    private SharedPreferences userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_client);

        // The toolbar must be set up after setContentView, since showToolbar looks it up in the
        // inflated layout.
        showToolbar(getString(R.string.str_mbe_promo), true);

        WebView webView = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);
        // ===  SharedPreferences ===
        userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        if (userInfo.contains("user")) {

            Intent intent = getIntent();
            String promoUrl = intent.getStringExtra("promourl");
            if(promoUrl != null) {
                webView.loadUrl(promoUrl);
                webView.setWebViewClient(new MyWebView());
            }else{
                // With no promo address there is nothing to show, so the user goes to the main
                // content screen and this activity finishes, which keeps it off the back stack.
                Intent content = new Intent(this, ContentActivity.class);
                startActivity(content);
                finish();
            }
        } else {
            Helpers.closeSession(this, null);
        }
    }

    /**
     * Installs the layout's toolbar as the action bar, sets its title and toggles the up arrow.
     */
    public void showToolbar(String title, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    private class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Both the finish and the error paths hide the spinner, so a failed load does not
            // leave it spinning.
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
