/*
 * Shipping cost calculator screen backed by three POST requests to one Config link, told apart by
 * their "action" parameter. On view creation it reads a toolbar title and a JSON-encoded user from
 * the arguments, sets the weight unit label and sends a tariff check that decides whether the cost
 * field and article picker appear. The send button validates the weight and posts it with an
 * optional article id and cost, and the returned lines are rendered into a RecyclerView. Each
 * request has its own queue and tag so onStop can cancel them separately; onDestroy stops the
 * queues and onResume re-runs the tariff check after a stop.
 */
package com.fentevio.mbe.ebox.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Adapters.CalculatorAdapter;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.Article;
import com.fentevio.mbe.ebox.Model.Calculator;
import com.fentevio.mbe.ebox.Model.User;
import com.fentevio.mbe.ebox.R;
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

public class CalculatorFragment extends Fragment {
    private static final String TAG = "CalculatorFragment";
    /**
     * One spinner dialog shared by all three requests; it is made non-cancelable, so only the
     * response, error and onStop paths close it.
     */
    private AlertDialog alertDialog;
    private View xml;
    private LinearLayout result;
    private ProgressBar loading;
    /**
     * Article cache filled once by getHTTParticles; later picker taps reuse it instead of fetching
     * again.
     */
    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Index into articles of the chosen article, also the checked row in the picker; -1 means
     * nothing chosen.
     */
    private int cSelect =-1;
    private TextView taxNote;
    private TextInputEditText weight,cost;
    private TextInputLayout costContent;
    private Button btnSend, btnGetArticles;
    ArrayList<Calculator> calculators = new ArrayList<>();
    /**
     * Separate queues per request kind, tagged "calculator", "tariff" and "articles", each created
     * lazily on first use.
     */
    private RequestQueue queue,queueTariff,queueArticles;
    User user;
    /**
     * Set by onStop so onResume knows its cancelled requests must be redone.
     */
    private boolean runRequestOnResume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation so a new view does not re-run the tariff check on its first
        // resume.
        runRequestOnResume = false;
        xml = inflater.inflate(R.layout.fragment_calculator, container,false);
        result= xml.findViewById(R.id.ecrContResCal);
        loading = xml.findViewById(R.id.ecrLoadingCal);
        taxNote = xml.findViewById(R.id.ecrNotaCalculator);
        weight = xml.findViewById(R.id.ecrPeso);
        cost = xml.findViewById(R.id.ecrCost);
        costContent = xml.findViewById(R.id.ecrContentCost);
        btnSend = xml.findViewById(R.id.ecrBtnCalculator);
        btnGetArticles = xml.findViewById(R.id.ecrGetArticles);
        TextView title = xml.findViewById(R.id.ecrTitleCalculator);

        // The title argument is optional; it is written into a TextView owned by the activity, not
        // this fragment.
        if (getArguments()!=null) {
            String titleToolBar = getArguments().getString("title");
            if (getActivity()!=null){
                TextView itemTitle = getActivity().findViewById(R.id.ecrTitleFragment);
                itemTitle.setText(titleToolBar);
            }
        }
        alertDialog = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(getContext()).build();
        alertDialog.setCancelable(false);
        // The user is rebuilt with Gson from the "json" argument; its customer id and country iso
        // feed every request below.
        String json = getArguments().getString("json");
        Gson gson = new Gson();
        user = gson.fromJson(json, User.class);
        // "lb" picks the pounds label; any other non-null value picks kilos; null leaves the
        // layout's default title text.
        if (user.getMedSys()!=null) {
            if (user.getMedSys().equals("lb")) {
                title.setText(getActivity().getString(R.string.peso_en_libras)+" "+getActivity().getString(R.string.libras));
            }else {
                title.setText(getActivity().getString(R.string.peso_en_libras)+" "+getActivity().getString(R.string.kilos));
            }
        }


        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block double submission; each path below, and both listeners in
                // getHTTPcalculator, enable it again.
                btnSend.setEnabled(false);
                Helpers.hideKeyboard(getActivity());
                try {
                    // Empty or non-numeric text throws NumberFormatException, caught below; "2.5"
                    // parses to 2.5 and is sent, while "0" or "-1" shows the weight alert instead.
                    double weightCalculator = Double.parseDouble(weight.getText().toString().trim());
                    if (weightCalculator > 0) {
                        // Zero means no article; getParams only sends articleid when it is above
                        // zero.
                        int artId=0;
                        // Only send an article id when one has actually been picked
                        if (articles.size()>0&&cSelect>=0){
                            artId  = articles.get(cSelect).getId();
                        }
                        // An empty cost stays 0 and is left out of the request; text that is not a
                        // number throws into the NumberFormatException branch.
                        String cst = cost.getText().toString().trim();
                        double valueCst=0;
                        if (!cst.isEmpty()) {
                            valueCst = Double.valueOf(cst);
                        }
                        getHTTPcalculator(user.getCustomerId(),user.getIso(), weightCalculator,artId,valueCst);
                    }else {
                        Helpers.Alert(getContext(), getString(R.string.error_weight_article));
                        btnSend.setEnabled(true);
                    }

                }catch (NumberFormatException e){
                    Helpers.Alert(getContext(), getString(R.string.error_weight_exeption));
                    btnSend.setEnabled(true);
                }catch (Exception e){
                    Helpers.Alert(getContext(), getString(R.string.error_generar_3));
                    btnSend.setEnabled(true);
                }
            }
        });
        btnGetArticles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.hideKeyboard(getActivity());
                // Disabled until the picker opens or the fetch finishes, so a second tap cannot
                // start a parallel load.
                btnGetArticles.setEnabled(false);
                // Reuse the cached list when present; only an empty cache triggers a network
                // fetch.
                if (articles.size()>0){
                    String[] articleNames  = new String[articles.size()];
                    for (int i = 0; i < articles.size(); i++) {
                        articleNames[i] = articles.get(i).getName();
                    }

                    showList(articleNames);
                    btnGetArticles.setEnabled(true);
                }else {
                    // Drops any article request still pending before sending a fresh one.
                    if (queueArticles!=null) {
                        queueArticles.cancelAll("articles");
                    }
                    // Spinner is shown here rather than inside getHTTParticles, so that method
                    // expects the caller to show it.
                    alertDialog.show();
                    getHTTParticles(user.getIso());
                }
            }
        });
        // The tariff check runs on each view creation, before the user can use the cost field or
        // picker.
        checkTariff(user.getIso());
        return xml;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests never reach their listeners, so buttons they would re-enable stay
        // disabled until onResume.
        if (queue!=null){
            queue.cancelAll("calculator");
        }
        // queueTariff exists once checkTariff has run, which onCreateView always does, so this
        // flag is set on each stop after the view is created.
        if (queueTariff!=null){
            queueTariff.cancelAll("tariff");
            runRequestOnResume = true;
        }
        if (queueArticles!=null){
            queueArticles.cancelAll("articles");
        }
        // Closed here because the cancelled requests will never dismiss it themselves.
        if (alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops each queue's dispatch threads; queues are null only if their request kind never
        // ran.
        if (queue != null) queue.stop();
        if (queueTariff != null) queueTariff.stop();
        if (queueArticles != null) queueArticles.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a stop, re-check the tariff and re-enable both buttons, since any request
        // cancelled in onStop skipped the listener that would enable them.
        if (runRequestOnResume){
            checkTariff(user.getIso());
            btnGetArticles.setEnabled(true);
            btnSend.setEnabled(true);
        }
    }

    /**
     * Posts the calculation and, on success, swaps in a new CalculatorAdapter over the parsed
     * lines; both listeners end by re-enabling btnSend.
     */
    private void getHTTPcalculator(final String customerID,final  String iso, final double wei, final int articleid, final double cost){
        // Old results are hidden while the new request runs, and stay hidden on any failure.
        result.setVisibility(View.INVISIBLE);
        alertDialog.show();
        // The queue is created once and reused, so onStop can cancel by tag.
        if (queue == null) {
            queue = Volley.newRequestQueue(xml.getContext());
        }
        String url = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Both keys are required; tax 1 hides the tax note, 0 shows it, and any other
                    // number leaves it as it was.
                    if (json.has("data")&&json.has("tax")) {
                        if (json.getInt("tax")==1){
                            taxNote.setVisibility(View.GONE);
                        }else if (json.getInt("tax")==0){
                            taxNote.setVisibility(View.VISIBLE);
                        }

                        JSONArray lines = json.getJSONArray("data");

                        // An empty data array keeps the previous lines and adapter, yet the result
                        // block is still shown below.
                        if (lines.length() > 0) {
                            calculators = new ArrayList<>();
                            for (int i = 0; i < lines.length(); i++){
                                JSONObject line = lines.getJSONObject(i);
                                    Calculator calculator = new Calculator(line.getString("title"), line.getString("value"));
                                    calculators.add(calculator);
                            }
                            try {
                                // The RecyclerView is looked up in the activity; any failure while
                                // attaching it is swallowed, so the result block shows without new
                                // lines.
                                RecyclerView recycler = getActivity().findViewById(R.id.ecrContentCalculators);
                                recycler.setNestedScrollingEnabled(false);
                                LinearLayoutManager lManager = new LinearLayoutManager(getContext());
                                lManager.setOrientation(LinearLayoutManager.VERTICAL);
                                recycler.setLayoutManager(lManager);

                                CalculatorAdapter adapter = new CalculatorAdapter(calculators, R.layout.calculator, getActivity());
                                recycler.setAdapter(adapter);
                            }catch (Exception e){
                            }
                        }
                        alertDialog.dismiss();
                        result.setVisibility(View.VISIBLE);

                    }else {
                        alertDialog.dismiss();
                        result.setVisibility(View.INVISIBLE);

                    }
                } catch (Exception e) {
                    alertDialog.dismiss();
                    result.setVisibility(View.INVISIBLE);
                    Helpers.Alert(xml.getContext(), getString(R.string.error_generar_3));
                }
                // Runs after every parse outcome, success or exception, so the button never stays
                // disabled after a response.
                btnSend.setEnabled(true);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.GONE);
                alertDialog.dismiss();
                btnSend.setEnabled(true);
                // No connection gets the internet message; a timeout and every other error each
                // get their own generic message.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(xml.getContext(), getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(xml.getContext(), getString(R.string.error_generar_3));
                }else {
                    Helpers.Alert(xml.getContext(), getString(R.string.error_generar_1));
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "calc-v2");
                parameters.put("user_id", customerID);
                parameters.put("country", iso);
                parameters.put("weight", String.valueOf(wei));
                // With no article and cost 0, only action, user_id, country, weight and lang are
                // sent; weight 2.5 goes as "2.5".
                if (articleid>0){
                    parameters.put("articleid", String.valueOf(articleid));
                }
                if (cost>0){
                    parameters.put("cost", String.valueOf(cost));
                }

                parameters.put("lang", Config.LANG);
                return parameters;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("Content-Type", "application/x-www-form-urlencoded");
                return param;
            }
        };
        request.setTag("calculator");
        queue.add(request);
    }

    /**
     * Asks whether the country supports tax calculation: tax 1 shows the cost field and article
     * button, while any other value, a missing key, bad JSON or a network error hides both.
     */
    private void checkTariff(final String iso){
        alertDialog.show();
        if (queueTariff == null) {
            queueTariff = Volley.newRequestQueue(xml.getContext());
        }
        String url = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Every branch dismisses the spinner; none touches the buttons' enabled state.
                    if (json.has("tax")) {
                        if (json.getInt("tax")==1){
                            costContent.setVisibility(View.VISIBLE);
                            btnGetArticles.setVisibility(View.VISIBLE);
                        }else {
                            costContent.setVisibility(View.GONE);
                            btnGetArticles.setVisibility(View.GONE);
                        }

                        alertDialog.dismiss();
                    }else {
                        costContent.setVisibility(View.GONE);
                        btnGetArticles.setVisibility(View.GONE);
                        alertDialog.dismiss();

                    }
                } catch (Exception e) {
                    costContent.setVisibility(View.GONE);
                    btnGetArticles.setVisibility(View.GONE);
                    alertDialog.dismiss();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                costContent.setVisibility(View.GONE);
                btnGetArticles.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                alertDialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "check-cal-tax");
                parameters.put("country", iso);
                parameters.put("lang", Config.LANG);
                return parameters;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("Content-Type", "application/x-www-form-urlencoded");
                return param;
            }
        };
        request.setTag("tariff");
        queueTariff.add(request);
    }
    /**
     * Loads the article list for a country; the response must be a top-level JSON array, otherwise
     * the JSONException path shows the generic error.
     */
    private void getHTTParticles(final String iso) {
        if (queueArticles == null) {
            queueArticles = Volley.newRequestQueue(getContext());
        }
        String url = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        String[] articleNames  = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObj = array.getJSONObject(i);

                            // A missing "id" alerts and ends the load. Articles already read are
                            // dropped, so the picker is not shown and the next tap fetches again.
                            if (jsonObj.has("id")){
                                // Values come from "articulo_id" and "articulo"; if either is
                                // absent, the JSONException goes to the catch below.
                                Article article = new Article(jsonObj.getInt("articulo_id"),jsonObj.getString("articulo"));
                                articles.add(article);
                                // Names and articles are filled in the same order from an empty
                                // cache, so picker index i matches articles index i.
                                articleNames[i] = jsonObj.getString("articulo");
                            }else {
                                articles.clear();
                                alertDialog.dismiss();
                                Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                                btnGetArticles.setEnabled(true);
                                return;
                            }


                        }
                        alertDialog.dismiss();
                        // Only a non-empty cache opens the picker; otherwise the user sees the
                        // generic error.
                        if (articles.size()>0) {
                            showList(articleNames);
                        }else {
                            alertDialog.dismiss();
                            Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                        }

                    } else {
                        alertDialog.dismiss();
                        Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                    }
                } catch (JSONException e) {
                    alertDialog.dismiss();
                    Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                }
                // Re-enabled after every outcome that reaches here; the early return above does
                // its own re-enable.
                btnGetArticles.setEnabled(true);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the calculator request, timeouts here count as a connection problem and
                // get the internet message.
                if (error instanceof TimeoutError||error instanceof NoConnectionError) {
                    Helpers.Alert(getContext(), getString(R.string.internet_error));
                } else {
                    Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                }
                alertDialog.dismiss();
                btnGetArticles.setEnabled(true);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "calc-articles");
                parameters.put("country", iso);
                parameters.put("lang", Config.LANG);
                return parameters;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("Content-Type", "application/x-www-form-urlencoded");
                return param;
            }
        };
        request.setTag("articles");
        queueArticles.add(request);
    }


    /**
     * Single-choice picker; cSelect pre-checks the previous choice or none when -1, picking row i
     * stores i and shows that article's name on the button, and cancel leaves the selection
     * unchanged.
     */
    private void showList(String[] articleNames){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.seleccionar_art_culo))
                .setSingleChoiceItems(articleNames, cSelect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        btnGetArticles.setText(articles.get(i).getName());
                        cSelect =i;
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);

        builder.show();
    }


}
