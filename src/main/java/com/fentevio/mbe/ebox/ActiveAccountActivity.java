/*
 * Lets a user activate an account by entering an identifier and picking a country, then posting
 * both to the endpoint from Config.getLink. The country list is fetched by a POST with action
 * get_countries, cached in countries, and offered in a single-choice dialog whose picked index is
 * kept in cSelect. The send button checks the identifier and that cSelect is set before posting
 * action registro_step1. Each button disables itself while its request runs and is enabled again
 * by that request's response or error listener, or by onStop, which cancels both queues by tag.
 */
package com.fentevio.mbe.ebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class ActiveAccountActivity extends AppCompatActivity {
    private Button btnGetCountry,btnSend;
    /**
     * Created lazily on the first activation request; its requests carry the tag "active" so
     * onStop can cancel them, and onDestroy stops it.
     */
    private RequestQueue queueActAcc;
    /**
     * Created lazily on the first country fetch; its requests carry the tag "country" so onStop
     * can cancel them.
     */
    private RequestQueue queueCountry;
    private TextInputEditText userInput;
    /**
     * Filled by the country response and then reused, so later taps on the country button open the
     * cached list without a network call.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    /**
     * Index into countries of the picked country; -1 means none, which blocks sending and leaves
     * no item checked in the dialog.
     */
    private int cSelect = -1;
    /**
     * Non-cancelable spinner shown during either request; each listener path in both requests
     * dismisses it.
     */
    private AlertDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_account);

        showToolbar(getString(R.string.activate_my_e_box),true);
        btnGetCountry = findViewById(R.id.ecrGetCountry);
        btnSend = findViewById(R.id.ecrBtnActive);
        userInput = findViewById(R.id.ecrIdebox);
        Button btnLogin = findViewById(R.id.ecrGoLogin);
        loading = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(this).build();
        loading.setCancelable(false);

        btnGetCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.hideKeyboard(ActiveAccountActivity.this);
                // Disabled so a second tap cannot start another fetch while one runs; the request
                // listeners enable it again.
                btnGetCountry.setEnabled(false);
                // With a cached list the dialog opens at once from the stored names, and the
                // button is enabled again right away.
                if(countries.size()>0){
                    String[] data = new String[countries.size()];
                    for(int i=0;i<countries.size();i++){
                        data[i] = countries.get(i).getName();
                    }
                    showListCountry(data);
                    btnGetCountry.setEnabled(true);
                }else{
                    loading.show();
                    getHTTPcountry();
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.hideKeyboard(ActiveAccountActivity.this);
                btnSend.setEnabled(false);
                String user = userInput.getText().toString().trim();

                if(user.trim().isEmpty()){
                    Helpers.Alert(ActiveAccountActivity.this, getResources().getString(R.string.error_idebox_required));
                    btnSend.setEnabled(true);
                }else if(!user.matches("[a-zA-Z]{3}[0-9]{1,20}")) {
                    Helpers.Alert(ActiveAccountActivity.this, getResources().getString(R.string.error_number_idebox));
                    btnSend.setEnabled(true);
                }else if(countries.size()==0 || cSelect < 0) {
                    Helpers.Alert(ActiveAccountActivity.this, getResources().getString(R.string.error_select_country_required));
                    btnSend.setEnabled(true);
                }else{
                    loading.show();
                    // The country's ISO code, not its display name, is what gets sent.
                    getHTTPActivateAccount(user,countries.get(cSelect).getIso());
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActiveAccountActivity.this, LoginActivity.class);
                // CLEAR_TOP closes the activities above an existing LoginActivity in the task
                // instead of stacking a new copy, and finish removes this screen too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if(queueCountry !=null)
            queueCountry.cancelAll("country");
        if(queueActAcc != null)
            queueActAcc.cancelAll("active");
        // A cancelled request calls no listener, so the spinner and the buttons it held are
        // released here.
        loading.dismiss();
        btnGetCountry.setEnabled(true);
        btnSend.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queues ends their dispatcher threads once the activity is gone.
        if (queueCountry != null) queueCountry.stop();
        if (queueActAcc != null) queueActAcc.stop();
    }

    public void showToolbar(String tittle, boolean upButton){
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(tittle);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    /**
     * Expects a JSON array of objects with iso2 and name. A reply that yields no country, fails to
     * parse or fails on the network shows an alert instead of the list.
     */
    private void getHTTPcountry() {
        if (queueCountry == null) {
            queueCountry = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if(jsonArray.length()>0){
                                String [] data = new String[jsonArray.length()];
                                for(int i=0; i<jsonArray.length(); i++){
                                    // An object carrying error ends the loop after an alert;
                                    // entries added before it stay in countries.
                                    if(jsonArray.getJSONObject(i).has("error")){
                                        loading.dismiss();
                                        Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                                        break;
                                    }
                                    Country c = new Country(jsonArray.getJSONObject(i).get("iso2").toString(), jsonArray.getJSONObject(i).get("name").toString());
                                    countries.add(c);
                                    // Dialog labels are fully capitalized, e.g. "united states"
                                    // becomes "United States", while the Country keeps the raw
                                    // name.
                                    data[i] = WordUtils.capitalizeFully(jsonArray.getJSONObject(i).get("name").toString());
                                }
                                loading.dismiss();
                                // copyOf trims the array to the entries actually added: a break at
                                // index 2 of 5 gives a two-item list.
                                if(countries.size()>0)
                                    showListCountry(Arrays.copyOf(data, countries.size()));
                                else{
                                    loading.dismiss();
                                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                                }
                            }else{
                                loading.dismiss();
                                Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                            }
                        } catch (JSONException e) {
                            loading.dismiss();
                            Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                        }
                        // Reached after every parse outcome, so the button is usable again once
                        // the dialog or alert appears.
                        btnGetCountry.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and lost connections share the connectivity message here, unlike in the
                // activation request.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.internet_error));
                }else{
                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                }
                loading.dismiss();
                btnGetCountry.setEnabled(true);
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        request.setTag("country");
        queueCountry.add(request);
    }

    /**
     * Posts the identifier and ISO code and branches on the JSON object returned: error,
     * default_password, or neither.
     */
    private void getHTTPActivateAccount(final String user, final String country) {
        if (queueActAcc == null) {
            queueActAcc = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The server's own error text is shown as is.
                            if(jsonObject.has("error")){
                                loading.dismiss();
                                Helpers.Alert(ActiveAccountActivity.this,jsonObject.getString("error"));
                            }else if(jsonObject.has("default_password")){
                                // A value of 0 leads to the terms screen when terms are present.
                                // Any other value shows the account_activate message.
                                if(jsonObject.getInt("default_password") == 0){
                                    if(jsonObject.has("terms")){
                                        Intent intent = new Intent(ActiveAccountActivity.this, GeneralConditionActivity.class);
                                        intent.putExtra("terms", jsonObject.getString("terms"));
                                        intent.putExtra("idebox",user);
                                        intent.putExtra("iso", country);
                                        loading.dismiss();
                                        ActiveAccountActivity.this.startActivity(intent);
                                    }else {
                                        loading.dismiss();
                                        Helpers.Alert(ActiveAccountActivity.this, getString(R.string.error_generar_3));
                                    }
                                }else{
                                    loading.dismiss();
                                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.account_activate));
                                }
                            }else{
                                loading.dismiss();
                                Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                            }
                        } catch (JSONException e) {
                            loading.dismiss();
                            Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_3));
                        }
                        // Runs after every response branch, including after starting the terms
                        // screen, so the button is enabled if the user comes back.
                        btnSend.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                // Here only NoConnectionError gets the connectivity message; a timeout gets
                // error_generar_3.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.internet_error));
                } else if (error instanceof TimeoutError){
                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_3));
                }else{
                    Helpers.Alert(ActiveAccountActivity.this,getString(R.string.error_generar_1));
                }
                btnSend.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "registro_step1");
                params.put("lang", Config.LANG);
                params.put("country",country);
                params.put("idebox",user);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        request.setTag("active");
        queueActAcc.add(request);
    }

    /**
     * The tapped position indexes countries directly, so data must list names in the same order as
     * countries. The current cSelect is shown checked.
     */
    private void showListCountry(String[] data){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.select_country));
        alertDialog.setSingleChoiceItems(data, cSelect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The button shows the stored raw name, not the capitalized label from the first
                // load.
                btnGetCountry.setText(countries.get(item).getName());
                cSelect = item;
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.show();
    }
}
