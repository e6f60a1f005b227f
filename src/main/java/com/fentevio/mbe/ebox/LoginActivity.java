/*
 * Runs the sign-in screen. onCreate first copies a packageid or promourl launch extra into its own
 * preferences file. It then either jumps to ContentActivity when a user is already stored, or
 * wires up the form. Country lists and the login call are POSTs to the Config link, sent through
 * two Volley queues, with replies parsed by org.json and failures shown through Helpers.Alert. The
 * fields countries, cSelect, flagRegister and isBackgroudTask are shared by the click handlers,
 * the response listeners and the choice dialog, so one list serves either login or register mode.
 * A successful login saves the user as Gson JSON under userInfo, and later launches skip the form
 * because of it.
 */
package com.fentevio.mbe.ebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.Country;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private Button btnGetCountry;
    private Button btnRegister;
    private Button btnLogin;

    /**
     * Countries loaded for the current mode, in server order. It is swapped for a new empty list
     * whenever the mode flips, so login-mode and register-mode entries never mix in one list.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    /**
     * Index into countries of the country picked for login. A value of -1 means nothing is picked,
     * and the login button then refuses to proceed.
     */
    private int cSelect = -1;

    /**
     * Stays true while the country list is fetched silently at start-up, so the listeners show no
     * spinner, alert or dialog. Both buttons set it to false before fetching, and nothing sets it
     * back, so every later response drives the spinner, alerts and list dialog.
     */
    private boolean isBackgroudTask = true;

    /**
     * Country and login requests use separate queues so that onStop can cancel the country fetches
     * without dropping a login that is in flight.
     */
    private RequestQueue queueCountry;
    private RequestQueue queueLogin;

    /**
     * True when the register button last loaded the list. In that mode, choosing a country opens
     * its register URL instead of selecting it for login.
     */
    private boolean flagRegister = false;

    private TextInputEditText userInput;
    private TextInputEditText passInput;

    /**
     * Spinner shown during requests. It is made non-cancelable below, so only dismissDialog closes
     * it.
     */
    private AlertDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mostrarToolbar(getString(R.string.title_activity_login));

        Helpers.isGooglePlayServicesAvailable(this);

        // Each matching branch breaks out of the loop, so at most one of packageid or promourl is
        // saved per launch, whichever key the Bundle yields first.
        if(getIntent().getExtras() != null){
            Bundle extras = getIntent().getExtras();
            for(String key : extras.keySet()){
                Object value = getIntent().getExtras().get(key);
                if(key.equals("packageid")){
                    SharedPreferences.Editor editor = getSharedPreferences("packageid", Context.MODE_PRIVATE).edit();
                    editor.putString("id", value.toString());
                    editor.apply();
                    break;
                }
                if(key.equals("promourl")){
                    SharedPreferences.Editor editor = getSharedPreferences("promourl", Context.MODE_PRIVATE).edit();
                    editor.putString("url", value.toString());
                    editor.apply();
                    break;
                }
            }
        }

        // The presence of the "user" key is the only test for being logged in. getHTTPlogin writes
        // that key after a successful login.
        SharedPreferences userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        boolean registro = userInfo.contains("user");

        if (registro) {
            startMainActivity();
        } else {

            btnGetCountry = findViewById(R.id.ecrGetCountry);
            btnRegister = findViewById(R.id.ecrRegister);
            btnLogin = findViewById(R.id.ecrBtnLogin);
            userInput = findViewById(R.id.ecrEmail);
            passInput = findViewById(R.id.ecrPass);
            TextView forgot = findViewById(R.id.ecrForgot);
            Button activate_account = findViewById(R.id.ecrActivateAccount);

            // The spinner is built before the silent fetch and the deep-link login, because both
            // of them may show or dismiss it.
            loading = new SpotsDialog.Builder()
                    .setTheme(R.style.EcrProgressDialogCustom)
                    .setContext(this).build();
            loading.setCancelable(false);

            // Silent prefetch, so the login country list is usually ready before the user taps the
            // button.
            getHTTPcountry();

            // A launch URI that carries all three query values logs in at once. Its country value
            // goes straight to the server as the ISO code, so no list choice is needed. If any
            // value is missing, the form is left for manual entry.
            if (getIntent().getData() != null) {
                String dataInit = getIntent().getDataString();
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(dataInit);
                String email = sanitizer.getValue("hunshtehr");
                String pass = sanitizer.getValue("loknfcllseve");
                String country = sanitizer.getValue("yeinso");

                if (email != null && pass != null && country != null) {
                    loading.show();
                    getHTTPlogin(email, pass, country);
                }
            }

            // The button stays disabled until the list is shown or the request ends. This stops
            // repeated taps from firing parallel fetches.
            btnGetCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helpers.hideKeyboard(LoginActivity.this);

                    btnGetCountry.setEnabled(false);
                    // Coming from register mode, the cached list holds register entries with URLs,
                    // so it is dropped and the login list is fetched again.
                    if (flagRegister) {
                        countries = new ArrayList<>();
                        flagRegister = false;
                    }
                    if (countries.size() > 0) {
                        String[] lista = new String[countries.size()];
                        for (int j = 0; j < countries.size(); j++) {
                            lista[j] = countries.get(j).getName();
                        }
                        showListCountry(lista);
                        btnGetCountry.setEnabled(true);
                    } else {
                        // Cancels any pending "country" request, such as the silent prefetch.
                        // Otherwise two responses could append to the same list.
                        if (queueCountry != null) {
                            queueCountry.cancelAll("country");
                        }

                        // The fetch is now user-driven, so its response must show the list or an
                        // error and re-enable the button.
                        isBackgroudTask = false;

                        loading.show();
                        getHTTPcountry();
                    }
                }
            });

            // Mirrors the country button, but switches into register mode and fetches the list
            // that carries register URLs.
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helpers.hideKeyboard(LoginActivity.this);

                    btnGetCountry.setEnabled(false);
                    if (!flagRegister) {
                        // Indexes from the login list do not map onto the register list, so the
                        // selection and the button label are reset together. Because cSelect stays
                        // -1 in register mode, login is blocked until a login country is picked
                        // again.
                        cSelect = -1;
                        if (!isFinishing()) {
                            btnGetCountry.setText(getResources().getString(R.string.select_country));
                        }
                        countries = new ArrayList<>();
                        flagRegister = true;
                    }

                    if (countries.size() > 0) {
                        String[] lista = new String[countries.size()];
                        for (int j = 0; j < countries.size(); j++) {
                            lista[j] = countries.get(j).getName();
                        }
                        showListCountry(lista);
                        btnGetCountry.setEnabled(true);
                    } else {
                        if (queueCountry != null) {
                            queueCountry.cancelAll("country");
                        }

                        isBackgroudTask = false;

                        loading.show();
                        getHTTPcountryForRegister();
                    }
                }
            });

            // Checks the trimmed email, then the untrimmed password, then the country choice, in
            // that order. Each failure re-enables the button. On success the button stays disabled
            // until the login listener re-enables it.
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helpers.hideKeyboard(LoginActivity.this);

                    btnLogin.setEnabled(false);
                    String email = userInput.getText().toString().trim();
                    String pass = passInput.getText().toString();
                    if(email.isEmpty()){
                        Helpers.Alert(LoginActivity.this, getResources().getString(R.string.error_email_required));
                        btnLogin.setEnabled(true);
                    } else if(pass.isEmpty()){
                        Helpers.Alert(LoginActivity.this, getResources().getString(R.string.error_pass_required));
                        btnLogin.setEnabled(true);
                    } else {
                        // Both checks are needed: an emptied list with a stale index would fail on
                        // countries.get, and -1 means no choice.
                        if(countries.size() != 0 && cSelect != -1){
                            loading.show();
                            getHTTPlogin(email, pass, countries.get(cSelect).getIso());
                        } else {
                            Helpers.Alert(LoginActivity.this, getResources().getString(R.string.error_select_country_required));
                            btnLogin.setEnabled(true);
                        }
                    }
                }
            });

            // Opens the password-recovery screen on top of this one, so going back returns here.
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nuevo = new Intent(LoginActivity.this, ForgotPassActivity.class);
                    startActivity(nuevo);
                }
            });

            // Opens the account-activation screen on top of this one.
            activate_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nuevo = new Intent(LoginActivity.this, ActiveAccountActivity.class);
                    startActivity(nuevo);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // queueCountry is only created on the form path, after btnGetCountry is bound, so the
        // button exists whenever this branch runs.
        if (queueCountry != null) {

            queueCountry.cancelAll("country");
            // A cancelled request calls no listener, so its spinner and button are released here.
            dismissDialog();
            btnGetCountry.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queues ends their dispatcher threads once the activity is gone.
        if (queueCountry != null) queueCountry.stop();
        if (queueLogin != null) queueLogin.stop();
    }

    /**
     * Installs the layout's toolbar as the action bar and sets its title. The null check covers a
     * theme that yields no support action bar.
     */
    public void mostrarToolbar(String title) {
        Toolbar toolbar1 = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar1);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Fetches the login country list. The queue is created lazily and reused, and the request is
     * tagged "country" so onStop and the buttons can cancel it. The reply must be a JSON array of
     * objects with iso2 and name. The first object carrying an "error" key ends the loop.
     */
    private void getHTTPcountry() {
        if (queueCountry == null) {
            queueCountry = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonList = new JSONArray(response);
                    if (jsonList.length() > 0) {
                        String[] lista = new String[jsonList.length()];
                        for (int j = 0; j < jsonList.length(); j++) {

                            if (!jsonList.getJSONObject(j).has("error")) {
                                // The Country keeps the raw server name, while the dialog shows a
                                // capitalized copy. After a choice, the button label therefore
                                // shows the raw name.
                                Country obj = new Country(jsonList.getJSONObject(j).get("iso2").toString(), jsonList.getJSONObject(j).get("name").toString());
                                countries.add(obj);
                                // capitalizeFully lowercases and then capitalizes each word. For
                                // example, "COSTA RICA" becomes "Costa Rica".
                                lista[j] = WordUtils.capitalizeFully(jsonList.getJSONObject(j).get("name").toString());

                            } else {
                                if (!isBackgroudTask) {
                                    dismissDialog();
                                    Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                                }
                                break;
                            }
                        }

                        if (!isBackgroudTask) {
                            dismissDialog();
                            if (countries.size() > 0) {
                                // Trims unused slots when the loop stopped early. For example,
                                // with an empty list beforehand and five elements where index 3
                                // has "error", slots 0 to 2 are filled, three countries are added,
                                // and copyOf keeps exactly those three names.
                                showListCountry(Arrays.copyOf(lista, countries.size()));
                            } else {
                                dismissDialog();
                                Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                            }
                        }

                    } else {
                        if (!isBackgroudTask) {
                            dismissDialog();
                            Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                        }
                    }
                } catch (JSONException e) {
                    if (!isBackgroudTask) {
                        dismissDialog();
                        Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                    }
                }

                // The button is only disabled on user-driven fetches, so it is only re-enabled in
                // that case.
                if (!isBackgroudTask) {
                    btnGetCountry.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors from the silent prefetch are swallowed. The user sees them only if they
                // tap a button and the fetch runs again.
                if (!isBackgroudTask) {

                    // Timeouts and lost connections both get the internet message here. Other
                    // failures, such as HTTP errors, get the generic message.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Log.d("ECR error conection", "Error: " + error.getMessage());
                        Helpers.Alert(LoginActivity.this, getString(R.string.internet_error));
                    } else {
                        Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                    }
                    dismissDialog();
                    btnGetCountry.setEnabled(true);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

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

        // Adding String request to request queue
        strReq.setTag("country");
        queueCountry.add(strReq);
    }

    /**
     * Same flow as getHTTPcountry, but it asks for countries with register URLs. It shares the
     * "country" tag, so the same cancellations reach it. Names are not capitalized here.
     */
    private void getHTTPcountryForRegister() {
        if (queueCountry == null) {
            queueCountry = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonList = new JSONArray(response);
                    if (jsonList.length() > 0) {
                        String[] lista = new String[jsonList.length()];
                        for (int j = 0; j < jsonList.length(); j++) {

                            if (!jsonList.getJSONObject(j).has("error")) {
                                JSONObject temp = jsonList.getJSONObject(j);
                                // getString throws when iso, name or url is missing. The catch
                                // below then reports the generic error for the whole list.
                                Country obj = new Country(temp.getString("iso"), temp.getString("name"),
                                        temp.getString("url"));
                                countries.add(obj);
                                lista[j] = temp.getString("name");

                            } else {
                                if (!isBackgroudTask) {
                                    dismissDialog();
                                    Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                                }
                                break;
                            }
                        }

                        if (!isBackgroudTask) {
                            dismissDialog();
                            if (countries.size() > 0) {
                                showListCountry(Arrays.copyOf(lista, countries.size()));
                            } else {
                                dismissDialog();
                                Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                            }
                        }

                    } else {
                        if (!isBackgroudTask) {
                            dismissDialog();
                            Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                        }
                    }
                } catch (JSONException e) {
                    if (!isBackgroudTask) {
                        dismissDialog();
                        Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                    }
                }

                if (!isBackgroudTask) {
                    btnGetCountry.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (!isBackgroudTask) {

                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Log.d("ECR error conection", "Error: " + error.getMessage());
                        Helpers.Alert(LoginActivity.this, getString(R.string.internet_error));
                    } else {
                        Helpers.Alert(LoginActivity.this, getString(R.string.error_generar_1));
                    }
                    dismissDialog();
                    btnGetCountry.setEnabled(true);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("action", "get_url_of_register");
                params.put("lang", Config.LANG);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Adding String request to request queue
        strReq.setTag("country");
        queueCountry.add(strReq);
    }

    /**
     * Posts the credentials and country ISO code. On a full, granted reply it stores the user,
     * sends the push token when one is recorded, and opens ContentActivity. The "login" tag is on
     * queueLogin, so onStop's cancellation of "country" never reaches it.
     */
    private void getHTTPlogin(String email, String pass, String country) {
        if (queueLogin == null) {
            queueLogin = Volley.newRequestQueue(this);
        }

        String url = new Config().getLink();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The server's own error text is shown to the user unchanged.
                    if (obj.has("error")) {
                        dismissDialog();
                        Helpers.Alert(LoginActivity.this, obj.getString("error"));
                    } else {
                        dismissDialog();

                        // A missing app_access, or any value other than 1, means the account may
                        // not use the app.
                        if(obj.has("app_access") && obj.getInt("app_access") == 1){

                            // These keys are checked before reading. country, sales_tax_name and
                            // medSys are read without a check, so if one is absent, the
                            // JSONException lands in the catch and shows error_login.
                            if(obj.has("user_id") && obj.has("customer_id") && obj.has("first_name") && obj.has("fullname") && obj.has("address") && obj.has("plan_id")
                                    && obj.has("store_id") && obj.has("default_password") && obj.has("payment_enable") && obj.has("calc_enable") && obj.has("track_enable")
                                    && obj.has("delivery_enable") && obj.has("prealert_enable") && obj.has("points_enable") && obj.has("referral_enable") && obj.has("ebox_address")){

                                JSONObject eboxAddressJs = obj.getJSONObject("ebox_address");
                                ArrayList<String> ebox_address = new ArrayList<>();

                                // The address list stays empty unless all four lines are present,
                                // so callers get either zero or four entries.
                                if(eboxAddressJs.has("line1") && eboxAddressJs.has("line2") && eboxAddressJs.has("line3") && eboxAddressJs.has("line4")){
                                    ebox_address.add(eboxAddressJs.getString("line1"));
                                    ebox_address.add(eboxAddressJs.getString("line2"));
                                    ebox_address.add(eboxAddressJs.getString("line3"));
                                    ebox_address.add(eboxAddressJs.getString("line4"));
                                }

                                // The password and country ISO come from this request, not the
                                // reply. obj.getInt("country") is a separate numeric value sent by
                                // the server.
                                User user = new User(pass, country, obj.getInt("user_id"), obj.getString("customer_id"), obj.getString("first_name"), obj.getString("fullname"), email, obj.getInt("country"), obj.getString("address"), obj.getInt("plan_id"), obj.getInt("store_id"), obj.getInt("default_password"),
                                        obj.getInt("payment_enable"), obj.getInt("calc_enable"), obj.getInt("track_enable"), obj.getInt("delivery_enable"), obj.getInt("prealert_enable"), obj.getInt("points_enable"), obj.getInt("referral_enable"), ebox_address, obj.getString("sales_tax_name"), obj.getString("medSys"));
                                String jsonUser = new Gson().toJson(user);

                                // Writing "user" is what makes later launches skip the form in
                                // onCreate.
                                SharedPreferences.Editor editor = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
                                editor.putString("user", jsonUser);
                                editor.apply();

                                dismissDialog();
                                btnLogin.setEnabled(true);

                                // Only acts when a push token was saved earlier.
                                // MyFirebaseMessagingService writes that id in onNewToken. The
                                // current token is then fetched fresh and sent with this user's
                                // customer id.
                                if (getSharedPreferences("token", Context.MODE_PRIVATE).contains("id")) {

                                    FirebaseInstanceId.getInstance().getInstanceId()
                                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                                @Override
                                                public void onComplete(Task<InstanceIdResult> task) {
                                                    // A failed token lookup is dropped silently. Login
                                                    // still proceeds, because startMainActivity does not
                                                    // wait for this task.
                                                    if (!task.isSuccessful()) {
                                                        return;
                                                    }

                                                    // Get new Instance ID token
                                                    String token = task.getResult().getToken();

                                                    Helpers.sendToken(getApplicationContext(), token, user.getCustomerId());
                                                }
                                            });
                                }
                                startMainActivity();
                            } else {
                                Helpers.Alert(LoginActivity.this, getString(R.string.error_login));
                            }
                        } else {
                            Helpers.Alert(LoginActivity.this, getString(R.string.no_access_app));
                        }
                    }
                } catch (JSONException e) {
                    dismissDialog();
                    Helpers.Alert(LoginActivity.this, getString(R.string.error_login));
                }
                // Runs after every parsed outcome, so the button is usable again after a server
                // error, a denied access, a partial reply or bad JSON.
                btnLogin.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the country fetches, login reports timeouts with their own message, apart
                // from lost connections.
                dismissDialog();

                if (error instanceof NoConnectionError) {
                    Helpers.Alert(LoginActivity.this, getResources().getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(LoginActivity.this, getResources().getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(LoginActivity.this, getResources().getString(R.string.error_generar_1));
                }
                btnLogin.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Form fields for the login action. The "login" field is always sent with the
                // fixed value shown.
                params.put("action", "login");
                params.put("lang", Config.LANG);
                params.put("country", country);
                params.put("login_email", email);
                params.put("login_password", pass);
                params.put("login", "Entrar");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Adding String request to request queue
        strReq.setTag("login");
        queueLogin.add(strReq);
    }

    /**
     * Shows the choice dialog with cSelect pre-checked. In register mode cSelect is -1, so nothing
     * is checked. The which index matches countries because the options were built in the same
     * order.
     */
    private void showListCountry(String[] options) {
        // Showing a dialog on a finishing activity can throw a window token error, so the dialog
        // is skipped then.
        if (!isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_country))
                    .setSingleChoiceItems(options, cSelect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (flagRegister) {
                                // A country with no register URL closes the dialog and does
                                // nothing else.
                                if (countries.get(which).getUrlRegister() != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(countries.get(which).getUrlRegister()));
                                    startActivity(intent);
                                }
                            } else {
                                // Only login mode records the choice. Register mode never changes
                                // cSelect.
                                btnGetCountry.setText(countries.get(which).getName());
                                cSelect = which;
                            }

                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null);
            builder.show();
        }
    }

    /**
     * finish removes this screen from the back stack, so pressing back in ContentActivity does not
     * return to login.
     */
    private void startMainActivity() {
        Intent nuevo = new Intent(LoginActivity.this, ContentActivity.class);
        startActivity(nuevo);
        finish();
    }

    /**
     * Safe to call repeatedly. Several response paths call it twice in a row, and the isShowing
     * check makes the second call a no-op.
     */
    private void dismissDialog(){
        if (loading != null && loading.isShowing())
            loading.dismiss();
    }
}
