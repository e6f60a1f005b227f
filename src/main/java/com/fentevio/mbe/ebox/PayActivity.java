/*
 * Opens a checkout page in a WebView for one or more packages, identified by a JSON array of guide
 * numbers in the intent's "guias" extra. For a signed-in user, meaning a "user" entry exists in
 * the "userInfo" preferences, it builds a form body from a QueryString of the guides plus the
 * user's id and iso. It then posts that body with JavaScript enabled. Without a user the session
 * is closed through Helpers, and a blank extra shows an error dialog that leads back to
 * ContentActivity. The inner client keeps navigation in the view and toggles the spinner, and
 * loading halts when the activity stops.
 */
package com.fentevio.mbe.ebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.QueryString;
import com.fentevio.mbe.ebox.Model.User;
import com.google.gson.Gson;

import org.apache.http.util.EncodingUtils;

public class PayActivity extends AppCompatActivity {

    private static final String TAG = "PayActivity";

    /**
     * Kept as a field so that onStop can halt the page load.
     */
    private WebView web;
    private ProgressBar loading;
    private User user;
    private SharedPreferences userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        showToolbar(getString(R.string.pagar_paquete), true);

        web = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);

        // ===  SharedPreferences ===
        userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        if (userInfo.contains("user")) {
            String user_string = userInfo.getString("user", "");

            Gson gson = new Gson();
            user = gson.fromJson(user_string, User.class);

            Intent intent = getIntent();
            String guiaArray = intent.getStringExtra("guias");

            // A blank or whitespace-only extra goes to the error dialog, while the text "[]"
            // passes this check and posts with no guides.
            if (!guiaArray.trim().isEmpty()) {
                String[] guias = gson.fromJson(guiaArray, String[].class);

                QueryString qs = new QueryString("type", "android");
                if (guias.length > 0) {
                    // Each guide adds its own "paqueteguia[]" pair, so two guides give two pairs
                    // under the same key.
                    for (String guia : guias) {
                        qs.add("paqueteguia[]", guia);
                    }
                }

                // The query string is inserted through its toString, between the fixed aplicacion
                // flag and the user's id and iso.
                String posData = "aplicacion=1&" + qs +
                        "&usuario=" + user.getUserId() +
                        "&iso=" + user.getIso();

                WebSettings webSettings = web.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13E233 Safari/601.1");
                // The form text is turned into bytes and sent as the POST body of the checkout
                // page.
                web.postUrl("https://shop-checkout.example/eboxweb/checkout.html", EncodingUtils.getBytes(posData, "BASE64"));
                web.setWebViewClient(new MyWebView());
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.error_generar_1))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent content = new Intent(PayActivity.this, ContentActivity.class);
                                startActivity(content);
                                finish();

                            }
                        }).show();
            }
        } else {
            Helpers.closeSession(this, null);
        }
    }

    public void showToolbar(String title, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }


    @Override
    public void onStop(){
        super.onStop();
        // Halts any page still loading once the screen is no longer visible.
        web.stopLoading();
    }

    private class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Unlike the promo screen, this hides the spinner without first checking whether it is
            // visible.
            if (loading != null) {
                loading.setVisibility(ProgressBar.GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (loading != null) {
                loading.setVisibility(ProgressBar.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loading != null) {
                loading.setVisibility(ProgressBar.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
