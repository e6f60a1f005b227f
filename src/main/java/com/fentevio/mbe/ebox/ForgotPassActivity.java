/*
 * Lets a user ask for a password recovery email after picking a country from a list fetched from
 * the server. The first tap on the country button POSTs for the country list, caches it in
 * countries and shows it in a single-choice dialog whose index is stored in cSelect; later taps
 * reuse the cache. The send button then POSTs the trimmed email with the chosen country's iso code
 * to the same endpoint. Each button disables itself on click and is re-enabled by its request's
 * response or error callback, or by onStop, which also dismisses the shared loading spinner. Each
 * request type has its own lazily created Volley queue and tag, so the two can be cancelled
 * separately.
 */
package com.fentevio.mbe.ebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.Country;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends AppCompatActivity {
    private Button btnGetCountry, btnForgotPass;

    private TextInputEditText userInput;
    private RequestQueue queueCountry, queueForgotPass;
    private AlertDialog loading;
    /**
     * Country cache, filled only by the country response and never cleared; while it holds any
     * entry, the country button reuses it instead of fetching again.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    /**
     * Index into countries of the chosen country, or -1 until the user picks one; it is also
     * handed to the dialog as the checked item, so -1 shows nothing checked.
     */
    private int cSelect = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        showToolbar(getString(R.string.forgot_my_password), true);

        btnGetCountry = findViewById(R.id.ecrGetCountry);
        btnForgotPass = findViewById(R.id.ecrBtnForgotPass);
        userInput = findViewById(R.id.ecrEmail);

        // Not cancelable, so the user cannot dismiss the spinner while a request is pending; only
        // the callbacks and onStop dismiss it.
        loading = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(this).build();
        loading.setCancelable(false);

        btnGetCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.hideKeyboard(ForgotPassActivity.this);
                // Disabled against double taps; the cached branch re-enables it as soon as the
                // dialog is shown, the fetch branch leaves that to getHTTPcountry's callbacks.
                btnGetCountry.setEnabled(false);

                if (countries.size() > 0) {
                    String[] listCountry = new String[countries.size()];
                    for (int i = 0; i < countries.size(); i++) {
                        listCountry[i] = countries.get(i).getName();
                    }
                    showListCountry(listCountry);
                    btnGetCountry.setEnabled(true);
                } else {
                    loading.show();
                    getHTTPcountry();
                }
            }
        });

        btnForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.hideKeyboard(ForgotPassActivity.this);
                btnForgotPass.setEnabled(false);
                // Trimmed, so an input of only spaces counts as empty and gets the email-required
                // alert.
                String email = userInput.getText().toString().trim();

                if (email.isEmpty()) {
                    Helpers.Alert(ForgotPassActivity.this, getResources().getString(R.string.error_email_required));
                    btnForgotPass.setEnabled(true);
                } else if(countries.size() == 0 || cSelect == -1){
                    Helpers.Alert(ForgotPassActivity.this, getResources().getString(R.string.error_select_country_required));
                    btnForgotPass.setEnabled(true);
                } else {
                    loading.show();
                    // The button stays disabled until getHTTPforgotPass's listener or error
                    // listener runs, or onStop re-enables it.
                    getHTTPforgotPass(email, countries.get(cSelect).getIso());
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests deliver no callback, so nothing touches this activity's views after
        // it stops; the spinner and the buttons they held are released here instead.
        if (queueCountry != null) {
            queueCountry.cancelAll("country");
        }

        if (queueForgotPass != null) {
            queueForgotPass.cancelAll("pass");
        }
        loading.dismiss();
        btnGetCountry.setEnabled(true);
        btnForgotPass.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A queue exists only if its request was made at least once; stop ends that queue's
        // dispatch threads.
        if (queueCountry != null) queueCountry.stop();
        if (queueForgotPass != null) queueForgotPass.stop();
    }

    /**
     * Installs the layout's toolbar as the action bar, then sets its title and whether the up
     * arrow shows; onCreate calls it once, after setContentView.
     */
    public void showToolbar(String tittle, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(tittle);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    private void getHTTPcountry() {
        // One queue per screen, made on the first call and kept so onStop can cancel by tag.
        if (queueCountry == null) {
            queueCountry = Volley.newRequestQueue(this);
        }
        // Both requests go to the same link; the action parameter in getParams picks the
        // operation.
        String url = new Config().getLink();


        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body is expected to be a JSON array of objects, each with iso2 and name
                    // keys, or holding an element with an error key.
                    JSONArray array = new JSONArray(response);

                    if (array.length() > 0) {
                        String[] listCountry = new String[array.length()];

                        for (int i = 0; i < array.length(); i++) {
                            // An error element stops the loop. Example: five elements with an
                            // error at index 2 leave countries with 2 entries and listCountry
                            // slots 2 to 4 null; an alert is shown, and the first 2 names are
                            // still offered in the dialog.
                            if (array.getJSONObject(i).has("error")) {
                                loading.dismiss();
                                Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                                break;
                            } else {
                                // countries and listCountry are filled at the same index i, so a
                                // dialog position equals a countries index, as showListCountry's
                                // click handler requires.
                                Country ac = new Country(array.getJSONObject(i).get("iso2").toString(), array.getJSONObject(i).get("name").toString());
                                countries.add(ac);
                                // Only the listed label is capitalized, for example "UNITED
                                // STATES" becomes "United States"; the Country keeps the raw name,
                                // which is what the button later shows.
                                listCountry[i] = WordUtils.capitalizeFully(array.getJSONObject(i).get("name").toString());
                            }
                        }

                        loading.dismiss();

                        if (countries.size() > 0) {
                            // Only the rows parsed before an error element; the rest are empty.
                            showListCountry(Arrays.copyOf(listCountry, countries.size()));
                        } else {
                            loading.dismiss();
                            Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                        }
                    } else {
                        loading.dismiss();
                        Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                    }
                } catch (JSONException e) {
                    loading.dismiss();
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                }

                // Reached after every parse outcome, exception included, so the button never stays
                // disabled after a response.
                btnGetCountry.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and lost connections both show the internet error here, whereas the
                // recovery request reports timeouts with a separate message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.internet_error));
                } else {
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                }
                loading.dismiss();
                btnGetCountry.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the form-encoded POST body, matching the Content-Type header set in
                // getHeaders.
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_countries");
                params.put("lang", Config.LANG);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // The tag matches the cancelAll call in onStop.
        stringRequest.setTag("country");
        queueCountry.add(stringRequest);
    }

    private void getHTTPforgotPass(String user, String iso) {
        if (queueForgotPass == null) {
            queueForgotPass = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    // The body is expected to be an object with an error or success key whose
                    // string value is shown as the alert text; error is checked first, so an
                    // object holding both shows the error.
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("error")) {
                        loading.dismiss();
                        Helpers.Alert(ForgotPassActivity.this, jsonObject.getString("error"));
                    } else if (jsonObject.has("success")) {
                        loading.dismiss();
                        Helpers.Alert(ForgotPassActivity.this, jsonObject.getString("success"));
                    } else {
                        loading.dismiss();
                        Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                    }
                } catch (JSONException e) {
                    loading.dismiss();
                    // An unparsable body gets error_generar_3, while a parsable object with
                    // neither key gets the generic error_generar_1.
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_3));
                }
                btnForgotPass.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();

                // NoConnectionError maps to the internet message and TimeoutError to
                // error_generar_3; all other Volley errors, such as server or auth failures, get
                // the generic message.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(ForgotPassActivity.this, getString(R.string.error_generar_1));
                }
                btnForgotPass.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "recuperar_pass");
                params.put("lang", Config.LANG);
                // iso is the iso2 code of the country at cSelect; user is the trimmed email from
                // the input.
                params.put("country", iso);
                params.put("email", user);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        stringRequest.setTag("pass");
        queueForgotPass.add(stringRequest);
    }

    /**
     * Shows the names in a single-choice dialog with the current choice checked; the positions in
     * listCountry must match indexes in countries, because the click handler looks up countries by
     * position.
     */
    private void showListCountry(String[] listCountry) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_country))
                .setSingleChoiceItems(listCountry, cSelect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing closes the dialog at once; Cancel (null listener) just closes
                        // it and leaves cSelect and the button text unchanged.
                        dialog.dismiss();
                        // The button now shows the chosen country, and cSelect makes the next
                        // opening of the dialog show that row checked.
                        btnGetCountry.setText(countries.get(which).getName());
                        cSelect = which;
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
