/*
 * Walks a new account through accepting five terms and setting a password, then registers it and
 * signs the user in. onCreate reads the terms, account id and country code from the launching
 * intent, fills five expandable descriptions and wires the send button, which checks all five
 * switches and both password fields before calling getHTTPActivateSendAccount. A successful
 * registration shows the server's message, and its Accept button calls getHTTPlogin, which stores
 * the returned user in shared preferences and opens ContentActivity. These steps share the spinner
 * dialog, the send button and two lazily built Volley queues, and onStop cancels pending requests
 * by their tags.
 */
package com.fentevio.mbe.ebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.User;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConditionActivity extends AppCompatActivity {
    /**
     * Queue for the registration request, built on the first send and reused after that. It stays
     * null until then, which is why onStop and onDestroy check it before use.
     */
    private RequestQueue queueSendAccount;
    /**
     * Queue for the login request that follows a successful registration. It is created lazily in
     * the same way and is null until getHTTPlogin first runs.
     */
    private RequestQueue queueLogin;
    /**
     * Spinner shown while either request is in flight. Every response, parse-error and
     * network-error path below dismisses it, and onStop dismisses it as well.
     */
    private AlertDialog loading;
    /**
     * Send button. It is disabled while a click is handled, enabled again on each validation
     * failure, and enabled again after the registration reply or error.
     */
    private Button btnSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_condition);
        showToolbar(getString(R.string.general_condition), true);
        // Built once per activity instance, so both requests, their callbacks and onStop all show
        // and dismiss the same dialog.
        loading = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(this).build();
        // terms is expected to be a JSON array string of exactly five descriptions. idebox and iso
        // are passed through to the server as user_id and country.
        final String terms = getIntent().getStringExtra("terms");
        final String idebox = getIntent().getStringExtra("idebox");
        final String iso = getIntent().getStringExtra("iso");
        // If any of the three extras is missing, the form is not set up and the user is sent back
        // through goBack.
        if(terms != null && idebox != null && iso != null) {

            final Switch ecrSwithCondition1 = findViewById(R.id.ecrSwithCondition1);
            final TextView ecrTitleAcceptCond1 = findViewById(R.id.ecrTitleAcceptCond1);
            final TextView ecrTitleAcceptDescription1 = findViewById(R.id.ecrTitleAcceptDescription1);
            final TextView ecrBtnReadMore1 = findViewById(R.id.ecrBtnReadMore1);
            // One-element arrays let the anonymous listeners below flip the flag, because a
            // captured local boolean must be effectively final. true means the description is
            // hidden, so the first tap shows it.
            final boolean[] isHideDescription1 = {true};

            final Switch ecrSwithCondition2 = findViewById(R.id.ecrSwithCondition2);
            final TextView ecrTitleAcceptCond2 = findViewById(R.id.ecrTitleAcceptCond2);
            final TextView ecrTitleAcceptDescription2 = findViewById(R.id.ecrTitleAcceptDescription2);
            final TextView ecrBtnReadMore2 = findViewById(R.id.ecrBtnReadMore2);
            final boolean[] isHideDescription2 = {true};

            final Switch ecrSwithCondition3 = findViewById(R.id.ecrSwithCondition3);
            final TextView ecrTitleAcceptCond3 = findViewById(R.id.ecrTitleAcceptCond3);
            final TextView ecrTitleAcceptDescription3 = findViewById(R.id.ecrTitleAcceptDescription3);
            final TextView ecrBtnReadMore3 = findViewById(R.id.ecrBtnReadMore3);
            final boolean[] isHideDescription3 = {true};

            final Switch ecrSwithCondition4 = findViewById(R.id.ecrSwithCondition4);
            final TextView ecrTitleAcceptCond4 = findViewById(R.id.ecrTitleAcceptCond4);
            final TextView ecrTitleAcceptDescription4 = findViewById(R.id.ecrTitleAcceptDescription4);
            final TextView ecrBtnReadMore4 = findViewById(R.id.ecrBtnReadMore4);
            final boolean[] isHideDescription4 = {true};

            final Switch ecrSwithCondition5 = findViewById(R.id.ecrSwithCondition5);
            final TextView ecrTitleAcceptCond5 = findViewById(R.id.ecrTitleAcceptCond5);
            final TextView ecrTitleAcceptDescription5 = findViewById(R.id.ecrTitleAcceptDescription5);
            final TextView ecrBtnReadMore5 = findViewById(R.id.ecrBtnReadMore5);
            final boolean[] isHideDescription5 = {true};

            final TextInputEditText ecrPass = findViewById(R.id.ecrPass);
            final TextInputEditText ecrRecPass = findViewById(R.id.ecrRecPass);
            btnSend = findViewById(R.id.ecrBtnActive);
            try {
                // A string that is not a JSON array throws JSONException here, which skips all the
                // listener setup below.
                JSONArray arrayTerms = new JSONArray(terms);
                // The layout has exactly five switch-and-description pairs, so any other count is
                // handled like a missing extra. For example, an array of four terms goes to
                // goBack.
                if (arrayTerms.length() == 5) {
                    ecrTitleAcceptDescription1.setText(arrayTerms.getString(0));
                    ecrTitleAcceptDescription2.setText(arrayTerms.getString(1));
                    ecrTitleAcceptDescription3.setText(arrayTerms.getString(2));
                    ecrTitleAcceptDescription4.setText(arrayTerms.getString(3));
                    ecrTitleAcceptDescription5.setText(arrayTerms.getString(4));

                    // Each Read more toggle switches its description between VISIBLE and GONE and
                    // swaps its own label between read_more and hide_readmore. The five listeners
                    // differ only in which views and flag they use.
                    ecrBtnReadMore1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHideDescription1[0]) {
                                ecrTitleAcceptDescription1.setVisibility(View.VISIBLE);
                                isHideDescription1[0] = false;
                                ecrBtnReadMore1.setText(getString(R.string.hide_readmore));
                            } else {
                                ecrTitleAcceptDescription1.setVisibility(View.GONE);
                                isHideDescription1[0] = true;
                                ecrBtnReadMore1.setText(getString(R.string.read_more));
                            }
                        }
                    });
                    ecrBtnReadMore2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHideDescription2[0]) {
                                ecrTitleAcceptDescription2.setVisibility(View.VISIBLE);
                                isHideDescription2[0] = false;
                                ecrBtnReadMore2.setText(getString(R.string.hide_readmore));
                            } else {
                                ecrTitleAcceptDescription2.setVisibility(View.GONE);
                                isHideDescription2[0] = true;
                                ecrBtnReadMore2.setText(getString(R.string.read_more));
                            }
                        }
                    });
                    ecrBtnReadMore3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHideDescription3[0]) {
                                ecrTitleAcceptDescription3.setVisibility(View.VISIBLE);
                                isHideDescription3[0] = false;
                                ecrBtnReadMore3.setText(getString(R.string.hide_readmore));
                            } else {
                                ecrTitleAcceptDescription3.setVisibility(View.GONE);
                                isHideDescription3[0] = true;
                                ecrBtnReadMore3.setText(getString(R.string.read_more));
                            }
                        }
                    });
                    ecrBtnReadMore4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHideDescription4[0]) {
                                ecrTitleAcceptDescription4.setVisibility(View.VISIBLE);
                                isHideDescription4[0] = false;
                                ecrBtnReadMore4.setText(getString(R.string.hide_readmore));
                            } else {
                                ecrTitleAcceptDescription4.setVisibility(View.GONE);
                                isHideDescription4[0] = true;
                                ecrBtnReadMore4.setText(getString(R.string.read_more));
                            }
                        }
                    });
                    ecrBtnReadMore5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHideDescription5[0]) {
                                ecrTitleAcceptDescription5.setVisibility(View.VISIBLE);
                                isHideDescription5[0] = false;
                                ecrBtnReadMore5.setText(getString(R.string.hide_readmore));
                            } else {
                                ecrTitleAcceptDescription5.setVisibility(View.GONE);
                                isHideDescription5[0] = true;
                                ecrBtnReadMore5.setText(getString(R.string.read_more));
                            }
                        }
                    });

                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Helpers.hideKeyboard(GeneralConditionActivity.this);
                            // Disabled at once so a double tap cannot post twice. Every failed
                            // check below turns it back on, and a passed check leaves it off until
                            // the registration callback answers.
                            btnSend.setEnabled(false);
                            // Both fields are trimmed, so a password of only spaces counts as
                            // empty, and leading or trailing spaces are never sent.
                            final String pass = ecrPass.getText().toString().trim();
                            final String recPass = ecrRecPass.getText().toString().trim();
                            // The checks run in this order: all five switches, then both fields
                            // filled, then the fields equal. For example, with all switches on,
                            // "abc" against "abd" shows error_pass_dift and enables the button
                            // again.
                            if (ecrSwithCondition1.isChecked() && ecrSwithCondition2.isChecked() && ecrSwithCondition3.isChecked() && ecrSwithCondition4.isChecked() && ecrSwithCondition5.isChecked()) {
                                if (!pass.isEmpty() && !recPass.isEmpty()) {
                                    if (!pass.equals(recPass)) {
                                        Helpers.Alert(GeneralConditionActivity.this, getResources().getString(R.string.error_pass_dift));
                                        btnSend.setEnabled(true);
                                    } else {
                                        // The spinner stays up until a callback of the
                                        // registration request dismisses it.
                                        loading.show();
                                        getHTTPActivateSendAccount(idebox, iso, pass, recPass);
                                    }
                                } else {
                                    Helpers.Alert(GeneralConditionActivity.this, getResources().getString(R.string.error_pass_required));
                                    btnSend.setEnabled(true);
                                }
                            } else {
                                Helpers.Alert(GeneralConditionActivity.this, getResources().getString(R.string.title_aceptar_cond));
                                btnSend.setEnabled(true);
                            }
                        }
                    });
                } else {
                    goBack();
                }
            } catch (JSONException e) {
                /*json error*/
                Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_1));
            }
        } else {
            // Reached when any of terms, idebox or iso is null.
            goBack();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        /*stop volley request or cancel request before finish the app*/
        if (queueSendAccount != null) {
            // The tags must match the ones set on each request ("sendLogin" and "login"). Volley
            // delivers no callback for a cancelled request, so the spinner and the send button it
            // held are released here. The queues are null until their first request is sent.
            queueSendAccount.cancelAll("sendLogin");
            btnSend.setEnabled(true);
        }
        if (queueLogin != null) {
            queueLogin.cancelAll("login");
        }
        // Dismissing a dialog that is not showing does nothing, so this is harmless when no
        // request ever ran.
        loading.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() ends the cache and network dispatcher threads that Volley.newRequestQueue
        // started. A queue that was never created is skipped.
        if (queueSendAccount != null) queueSendAccount.stop();
        if (queueLogin != null) queueLogin.stop();
    }

    /**
     * Installs the layout's toolbar as the action bar, sets its title and shows or hides the Up
     * arrow. It relies on findViewById, so it must run after setContentView, as onCreate does.
     */
    public void showToolbar(String title, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }
    private void goBack(){
        // The dialog can't be dismissed with Back or an outside tap. Accept is the only way out,
        // and it returns to the activation screen.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_generar_3))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back to the activation screen that opened this one; CLEAR_TOP keeps a
                        // second copy of it off the stack. This one finishes.
                        Intent i = new Intent(GeneralConditionActivity.this, ActiveAccountActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }).show();
    }
    /**
     * Posts the registration form and acts on the JSON reply. An error key shows that message, and
     * a success key shows the server's message with an Accept button that starts the login.
     * Anything else shows a general error. pass and recpass are equal here because the click
     * handler has already checked them.
     */
    private void getHTTPActivateSendAccount(final String idebox, final String iso, final String pass, final String recpass) {
        //Prepare parametres for volley Request
        if (queueSendAccount == null) {
            // Created once and reused, so later sends, onStop's cancel and onDestroy's stop all
            // work on the same queue.
            queueSendAccount = Volley.newRequestQueue(this);
        }
        // Registration and login post to the same Config link. The action parameter is what tells
        // the two requests apart.
        String url = new Config().getLink();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseServer = new JSONObject(response);
                    // error is checked before success, so a reply that carries both keys is
                    // treated as a failure.
                    if (responseServer.has("error")) {/*Server error, show error in alert dialog*/
                        loading.dismiss();
                        Helpers.Alert(GeneralConditionActivity.this, responseServer.getString("error"));
                    } else {
                        if (responseServer.has("success")) {
                            loading.dismiss();
                            // The login uses the email returned by the server, not anything typed
                            // on this screen, together with the password just set. If email is
                            // absent, getString throws and the catch below handles it.
                            final String username = responseServer.getString("email");
                            // The dialog is not cancelable, so Accept is the only way on. Accept
                            // reshows the spinner and starts the login request.
                            new AlertDialog.Builder(GeneralConditionActivity.this)
                                    .setMessage(responseServer.getString("success"))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        loading.show();
                                        getHTTPlogin(username, pass, iso);
                                        }
                                    }).show();
                        } else {
                            loading.dismiss();
                            Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_1));
                        }
                    }
                } catch (JSONException e) {
                    /*json error*/
                    loading.dismiss();
                    // Replies that are not JSON, and success replies without an email, end up
                    // here.
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_3));
                }
                // Runs after every reply, including success, so the button is usable again if the
                // login that follows fails.
                btnSend.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {/*Request Error*/
                loading.dismiss();
                // Errors map to messages this way: no connection gives internet_error, a timeout
                // gives error_generar_3, and any other Volley error, such as a server status
                // error, gives error_generar_1.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_1));
                }
                btnSend.setEnabled(true);
            }
        }) {
            // Volley calls this when it builds the POST body. The five acepto flags are always 1,
            // because this request is only sent after all five switches were checked.
            @Override
            protected Map<String, String> getParams() {
                //Parameters for request
                Map<String, String> params = new HashMap<>();
                params.put("action", "registro");
                params.put("lang", Config.LANG);
                params.put("acepto_1", "1");
                params.put("acepto_2", "1");
                params.put("acepto_3", "1");
                params.put("acepto_4", "1");
                params.put("acepto_5", "1");
                params.put("country", iso);
                params.put("user_id", idebox);
                params.put("login_password", pass);
                params.put("login_password_conf", recpass);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as form-urlencoded, which matches how the getParams map is
                // encoded.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The tag must stay "sendLogin" for onStop's cancelAll to find this request.
        postRequest.setTag("sendLogin");
        queueSendAccount.add(postRequest);
    }

    /**
     * Signs in with the registered email and new password. When app_access is 1 and all required
     * keys are present, it builds a User, saves it as JSON and opens the main screen. Unlike
     * registration, none of its callbacks touch btnSend.
     */
    private void getHTTPlogin(final String username, final String password, final String iso) {
        //Prepare parametres for volley Request
        if (queueLogin == null) {
            queueLogin = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseServer = new JSONObject(response);
                    if (responseServer.has("error")) {/*Server error, show error in alert dialog*/
                        loading.dismiss();
                        Helpers.Alert(GeneralConditionActivity.this, responseServer.getString("error"));
                    } else {
                        loading.dismiss();
                        // If app_access is absent or anything but 1, the account cannot be used
                        // yet. For example, app_access 0 shows account_inactive.
                        if (responseServer.has("app_access") && responseServer.getInt("app_access") == 1) {
                            // All sixteen listed keys must be present. country, sales_tax_name and
                            // medSys are read below without this check, so a reply lacking one of
                            // them throws, and the catch shows error_login.
                            if (responseServer.has("user_id") && responseServer.has("customer_id") && responseServer.has("first_name") && responseServer.has("fullname") && responseServer.has("address") && responseServer.has("plan_id") && responseServer.has("store_id") && responseServer.has("default_password") && responseServer.has("payment_enable") && responseServer.has("calc_enable") && responseServer.has("track_enable") && responseServer.has("delivery_enable") && responseServer.has("prealert_enable") && responseServer.has("points_enable") && responseServer.has("referral_enable") && responseServer.has("ebox_address")) {
                                // getJSONObject throws if ebox_address is not an object, which
                                // also leads to error_login.
                                JSONObject object = responseServer.getJSONObject("ebox_address");
                                ArrayList<String> eboxArray = new ArrayList<>();
                                // The four address lines are taken only as a set. If any one is
                                // missing, the User gets an empty address list rather than a
                                // partial one.
                                if (object.has("line1") && object.has("line2") && object.has("line3") && object.has("line4")) {
                                    eboxArray.add(object.getString("line1"));
                                    eboxArray.add(object.getString("line2"));
                                    eboxArray.add(object.getString("line3"));
                                    eboxArray.add(object.getString("line4"));
                                }
                                // The argument order must match the User constructor. The password
                                // and country code come from this screen, the username is the
                                // registration email, and every other value comes from the login
                                // reply.
                                User user = new User(password, iso, responseServer.getInt("user_id"), responseServer.getString("customer_id"), responseServer.getString("first_name"), responseServer.getString("fullname"), username, responseServer.getInt("country"), responseServer.getString("address"), responseServer.getInt("plan_id"), responseServer.getInt("store_id"), responseServer.getInt("default_password"), responseServer.getInt("payment_enable"), responseServer.getInt("calc_enable"), responseServer.getInt("track_enable"), responseServer.getInt("delivery_enable"), responseServer.getInt("prealert_enable"), responseServer.getInt("points_enable"), responseServer.getInt("referral_enable"), eboxArray, responseServer.getString("sales_tax_name"), responseServer.getString("medSys"));
                                Gson gson = new Gson();
                                String userString = gson.toJson(user);
                                // The user is saved as Gson JSON under the key "user" in the
                                // private "userInfo" file. apply updates the in-memory preferences
                                // at once and writes to disk in the background.
                                SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user", userString);
                                editor.apply();
                                loading.dismiss();
                                startMainActivity();
                            } else {
                                // A listed key is missing, so no user can be stored.
                                Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_login));
                            }
                        } else {
                            // A missing or non-1 app_access ends here, after the spinner was
                            // already dismissed above.
                            Helpers.Alert(GeneralConditionActivity.this, getString(R.string.account_inactive));
                        }
                    }
                } catch (JSONException e) {
                    /*json error*/
                    loading.dismiss();
                    // Replies that are not JSON, or that are missing one of the unchecked keys,
                    // end here.
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_login));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {/*Request Error*/
                // Same error-to-message mapping as registration. The spinner closes and the screen
                // stays open, so the user can retry with the send button.
                loading.dismiss();
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(GeneralConditionActivity.this, getString(R.string.error_generar_1));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Parameters for request
                Map<String, String> params = new HashMap<>();
                // Posts to the same endpoint as registration with action login. The country code
                // is sent again along with the email and password.
                params.put("action", "login");
                params.put("lang", Config.LANG);
                params.put("country", iso);
                params.put("login_email", username);
                params.put("login_password", password);
                params.put("login", "Entrar");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The tag must stay "login" for onStop's cancelAll to find this request.
        postRequest.setTag("login");
        queueLogin.add(postRequest);
    }

    /**
     * Opens ContentActivity as the main screen once the user is stored, and closes this form.
     */
    private void startMainActivity() {
        Intent i = new Intent(GeneralConditionActivity.this, ContentActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setFlags replaces rather than adds, so these are the flags the intent carries. NEW_TASK
        // with CLEAR_TASK starts ContentActivity in a fresh task with the old activities removed,
        // so Back cannot return to this form.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
