/*
 * Lists the user's packages in a RecyclerView that pages through a POST endpoint. onCreateView
 * rebuilds a User from the "json" argument and calls getHTTPpackage for page 1. That response
 * replaces the list, stores the paging fields, builds the adapter and installs the scroll
 * listener. The listener calls loadMore for current_page + 1, which appends a null placeholder row
 * and later swaps it for the new items. Both requests share one Volley queue and the "package"
 * tag, so onStop and each new first page cancel pending work; every response also refreshes
 * packageForPay for tiggerBtnPayPendingPackage.
 */
package com.fentevio.mbe.ebox.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentevio.mbe.ebox.Adapters.PackageAdapter;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.ContentActivity;
import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.SharedClass;
import com.fentevio.mbe.ebox.Model.User;
import com.fentevio.mbe.ebox.PackageDetailActivity;
import com.fentevio.mbe.ebox.PayActivity;
import com.fentevio.mbe.ebox.R;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting activity must contain the ecrMenuDraw, ecrToggleMenu and ecrToggleFilter views,
 * because onCreateView uses them outside its try block; a missing "json" argument only reaches the
 * catch, which shows an error text and sends no request.
 */
public class PackageFragment extends Fragment {

    /**
     * Per-attempt timeout in milliseconds for both request kinds; DefaultRetryPolicy grows it by
     * the default backoff multiplier on each of the default retries.
     */
    public static final int MY_DEFAULT_TIMEOUT = 15000;

    private static final String TAG = "PackageFragment";

    /**
     * The list view; initAdapter looks the list up again through the activity rather than using
     * this field.
     */
    RecyclerView content;
    PackageAdapter packageAdapter;

    FrameLayout alertWarning;
    ImageView imgCloseWarning;

    Button btnPayPendingPackages, btnClaerFilter;

    private View xml;

    private ProgressBar progress;

    private TextView textIndicator;

    private SwipeRefreshLayout pullRefresh;

    private SharedPreferences statusSession;

    private AlertDialog loading;

    private RequestQueue queue;

    private User user;

    /**
     * Stays false through the first onResume so the load started in onCreateView is not repeated;
     * every later resume reloads page 1.
     */
    private boolean reload = false;

    /**
     * Handed to PackageAdapter so rows can drive the fragment: 0 closes the dialog, 1 opens it, 2
     * reloads page 1. The no-argument Handler binds to the looper of the thread that creates the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //Dismiss the loading dialog.
                    dismissLoading();
                    break;
                case 1: //Show the loading dialog.
                    showLoading();
                    break;

                case 2:
                    loadPackages();
                    break;
            }
        }
    };

    /**
     * Shared by reference with packageAdapter. Each first page assigns a new list, which is why
     * initAdapter must build a new adapter afterwards. While loadMore waits, a trailing null entry
     * stands for the loading row.
     */
    ArrayList<com.fentevio.mbe.ebox.Model.Package> packages = new ArrayList<>();

    /**
     * Keeps the scroll listener from starting a second loadMore. It is set by loadMore and the
     * listener, and cleared when a page is merged, in removeLoadingRow, on pull-to-refresh, on
     * clearing the filter and in onResume.
     */
    boolean isLoading = false;

    /**
     * Paging state copied from each response; only keys present in a response overwrite it. The
     * scroll listener asks for current_page + 1, and loadMore refuses any page above last_page.
     */
    int total = 0;
    int per_page = 0;
    int current_page = 0;
    int last_page = 0;
    int next_page = 0;
    int prev_page = 0;

    /**
     * Guide identifiers still awaiting payment, taken from "package_for_pay". It is null after a
     * response with an empty array, and a response without the key leaves the previous value in
     * place.
     */
    String[] packageForPay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        xml = inflater.inflate(R.layout.fragment_package, container, false);

        progress = xml.findViewById(R.id.ecrLoadingPackage);
        textIndicator = xml.findViewById(R.id.ecrTextPackage);
        content = xml.findViewById(R.id.ecrContentPackage);
        btnPayPendingPackages = xml.findViewById(R.id.ecrBtnPayPendingPackages);
        alertWarning = xml.findViewById(R.id.ecrAlertWarning);
        imgCloseWarning = xml.findViewById(R.id.ecrImgCloseWarning);
        btnClaerFilter = xml.findViewById(R.id.ecrBtnClearFilter);

        // These views belong to the activity, not to this layout, so the fragment unlocks the
        // drawer and shows both toggles whenever its view is created.
        DrawerLayout MenuDrawer = getActivity().findViewById(R.id.ecrMenuDraw);

        ImageView btnToggleMenu = getActivity().findViewById(R.id.ecrToggleMenu);
        ImageView btnToggleFilter = getActivity().findViewById(R.id.ecrToggleFilter);

        MenuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); //Enable the drawer.
        btnToggleFilter.setVisibility(View.VISIBLE); //Show the drawer toggle.
        btnToggleMenu.setVisibility(View.VISIBLE);


        // Not cancelable, so the back key cannot close it; only dismissLoading, reached through
        // handler message 0, does.
        loading = Helpers.loading(getActivity());
        loading.setCancelable(false);

        try {

            // Hides the pay button on API 23 and below. tiggerBtnPayPendingPackage still shows it
            // there when the ISO is not "DO".
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                btnPayPendingPackages.setVisibility(View.GONE);
            }

            String json = getArguments().getString("json");

            final Gson gson = new Gson();

            // Any parsing failure here, or a null argument bundle, lands in the catch at the end
            // of this block.
            user = gson.fromJson(json, User.class);

            statusSession = getActivity().getSharedPreferences("status", Context.MODE_PRIVATE);

            // The clear-filter button is visible only while a status filter is stored under
            // "siglas"; getParams sends that same value as "status".
            if (statusSession.contains("siglas")) {
                btnClaerFilter.setVisibility(View.VISIBLE);
            } else {
                btnClaerFilter.setVisibility(View.GONE);
            }
            // The first request is queued before pullRefresh is assigned. Volley delivers
            // responses later on the main thread, after onCreateView has returned, so the
            // listeners find pullRefresh set.
            getHTTPpackage(user.getCustomerId(), user.getIso(), user);

            pullRefresh = xml.findViewById(R.id.ecrPackageRefresh);

            pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // Resetting isLoading lets the new first page reinstall paging even if a
                    // next-page request was in flight; getHTTPpackage cancels that request through
                    // the shared tag.
                    isLoading = false;
                    content.setVisibility(View.GONE);
                    getHTTPpackage(user.getCustomerId(), user.getIso(), user);
                }
            });

            btnPayPendingPackages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // When no package awaits payment, packageForPay is null and Gson writes the
                    // text "null" into the "guias" extra.
                    String pack = gson.toJson(packageForPay);

                    if (getActivity() != null) {
                        Intent pay = new Intent(getActivity(), PayActivity.class);
                        pay.putExtra("guias", pack);
                        getActivity().startActivity(pay);
                    }

                }
            });

            imgCloseWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertWarning.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        // tiggerBtnPayPendingPackage only checks that the "info" key exists, so
                        // after this write the warning never shows again on this device.
                        SharedPreferences infoSession = getActivity().getSharedPreferences("infoNotPay", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorInfo = infoSession.edit();
                        editorInfo.putString("info", "0");
                        editorInfo.apply();
                    }

                }
            });

            btnClaerFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (statusSession != null) {
                        // Assumes the base activity registered in SharedClass is a
                        // ContentActivity; it empties that activity's status list and refetches it
                        // so the filter menu matches the cleared state.
                        Activity currentActivity = SharedClass.getSingletonObject().getbaseActivity();

                        if (currentActivity != null) {
                            ContentActivity callback = (ContentActivity) currentActivity;
                            callback.status = new ArrayList<>();
                            callback.getHTTPstatus();
                        }

                        // clear() removes every key in the "status" file, both "siglas" and
                        // "status_name". The next request therefore sends an empty status, and an
                        // empty result shows the unfiltered message.
                        SharedPreferences.Editor editor = statusSession.edit();
                        editor.clear();
                        editor.apply();

                        btnClaerFilter.setVisibility(View.GONE);

                        isLoading = false;
                        content.setVisibility(View.GONE);
                        getHTTPpackage(user.getCustomerId(), user.getIso(), user);
                    }
                }
            });

        } catch (Exception ex) {

            // A failure anywhere in the try block ends setup early: any listener not yet attached
            // stays unattached, and the spinner gives way to the error text.
            progress.setVisibility(View.GONE);
            textIndicator.setText(getString(R.string.error_generar_3));
        }

        return xml;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (queue != null) {
            // Both first-page and loadMore requests carry the "package" tag and share this queue.
            queue.cancelAll("package");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() halts the queue's dispatcher threads when the fragment is destroyed; onStop has
        // already cancelled the tagged requests.
        if (queue != null) queue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every return to the screen, so payments or status changes made in other
        // activities show up.
        if (reload && user != null) {

            loadPackages();
        } else {
            reload = true;
        }
        // A request cancelled in onStop delivers no callback, so without this reset a cancelled
        // next-page request would keep paging blocked.
        isLoading = false;

    }

    /**
     * Shared by onResume and handler message 2; it does nothing until onCreateView has parsed a
     * user.
     */
    private void loadPackages() {
        if (user != null) {
            content.setVisibility(View.GONE);
            getHTTPpackage(user.getCustomerId(), user.getIso(), user);
        }
    }

    /**
     * Loads page 1 and replaces the whole list. The customer id and ISO reach the server through
     * getParams, and the filter is read from statusSession when Volley builds the body.
     */
    private void getHTTPpackage(final String customerID, final String iso, final User user) {

        progress.setVisibility(View.VISIBLE);

        textIndicator.setText(getString(R.string.cargando_paquetes));
        textIndicator.setVisibility(View.VISIBLE);

        // The queue is created once and reused. A new first page supersedes any page still pending.
        if (queue == null) {
            queue = Volley.newRequestQueue(xml.getContext());
        } else {
            queue.cancelAll("package");
        }

        // Both request kinds post to this one link and pick the operation with the "action"
        // parameter.
        Config config = new Config();
        String link = config.getLink();

        StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {


                // Fallback message kept when the fragment is detached or getResources throws
                // IllegalStateException.
                String text = "Error, please try again.";

                if(getActivity() != null){
                    try {
                        // With a filter active, the empty-list message names the filtered status
                        // stored under "status_name".
                        if (statusSession.contains("status_name")) {
                            String status_name =  statusSession.getString("status_name", "");
                            text = getResources().getString(R.string.empty_package)+" "+status_name+ getResources().getString(R.string.push_refresh);
                        } else {
                            text = getResources().getString(R.string.empty_package_pr);
                        }
                    }catch (IllegalStateException ex){
                        //Keep the generic error text.
                    }
                }





                int payment_enable;

                try {
                    JSONObject jsonObj = new JSONObject(s);

                    JSONArray jsonPackages;

                    // A fresh list each time. The old adapter keeps the old list until initAdapter
                    // replaces the adapter further down.
                    packages = new ArrayList<>();

                    // Each paging key is optional; a missing key keeps the value left by the
                    // previous response.
                    if (jsonObj.has("total")) {
                        total = jsonObj.getInt("total");
                    }

                    if (jsonObj.has("last_page")) {
                        last_page = jsonObj.getInt("last_page");
                    }

                    if (jsonObj.has("per_page")) {
                        per_page = jsonObj.getInt("per_page");
                    }

                    if (jsonObj.has("current_page")) {
                        current_page = jsonObj.getInt("current_page");
                    }

                    if (jsonObj.has("next_page")) {
                        next_page = jsonObj.getInt("next_page");
                    }

                    if (jsonObj.has("prev_page")) {
                        prev_page = jsonObj.getInt("prev_page");
                    }


                    //Inicio pack for pay
                    if (jsonObj.has("package_for_pay")) {

                        JSONArray jsonPackageForPay = jsonObj.getJSONArray("package_for_pay");


                        if (jsonPackageForPay.length() > 0) {
                            packageForPay = new String[jsonPackageForPay.length()];

                            for (int i = 0; i < jsonPackageForPay.length(); i++) {


                                packageForPay[i] = jsonPackageForPay.getString(i);


                            }

                        } else {
                            packageForPay = null;
                        }


                    }
                    //Fin pack for pay
                    if (jsonObj.has("payment_enable")) {
                        payment_enable = jsonObj.getInt("payment_enable");
                    } else {
                        payment_enable = 0;
                    }

                    if (jsonObj.has("data")) {
                        jsonPackages = jsonObj.getJSONArray("data");

                        if (jsonPackages.length() > 0) {

                            for (int i = 0; i < jsonPackages.length(); i++) {

                                JSONObject obj = jsonPackages.getJSONObject(i);

                                // total_a_pagar stays a string and defaults to "0" when absent.
                                String total_a_pagar = "0";

                                if (obj.has("total_a_pagar")) {
                                    total_a_pagar = obj.getString("total_a_pagar");
                                }

                                int is_payment;

                                // Unlike the fields below, is_payment has no local try: a
                                // non-numeric value throws JSONException, and the outer catch
                                // drops the whole page and shows the error text.
                                if (obj.has("is_payment")) {
                                    is_payment = obj.getInt("is_payment");
                                } else {
                                    is_payment = 0;
                                }

                                // Defaults to 0. It is also the key matched against the stored
                                // "packageid" further down.
                                int store_data_id = 0;
                                try {

                                    if (obj.has("store_data_id")) {
                                        store_data_id = obj.getInt("store_data_id");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Each numeric field sits in its own try, so a malformed value
                                // only resets that field to 0 and the package is still added.
                                double peso = 0;
                                double valor = 0;

                                try {

                                    if (obj.has("peso")) {
                                        peso = obj.getDouble("peso");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {

                                    if (obj.has("valor")) {
                                        valor = obj.getDouble("valor");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int progress_bar = 0;

                                try {

                                    if (obj.has("progress_bar")) {
                                        progress_bar = obj.getInt("progress_bar");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int value_updated = 0;

                                try {

                                    if (obj.has("value_updated")) {
                                        value_updated = obj.getInt("value_updated");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int update_mail = 0;

                                try {

                                    if (obj.has("update_mail")) {
                                        update_mail = obj.getInt("update_mail");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Every getString here requires its key. org.json throws
                                // JSONException for a missing key, so one incomplete package
                                // discards the entire page through the outer catch.
                                com.fentevio.mbe.ebox.Model.Package pack = new com.fentevio.mbe.ebox.Model.Package(store_data_id, obj.getString("guia"), obj.getString("referencia"), obj.getString("siglas_estatus"), obj.getString("idebox"), obj.getString("descripcion"), peso, valor, obj.getString("courier"), obj.getString("remitente"), obj.getString("fechapro"), obj.getString("lastupd"), obj.getString("nombre_estatus"), progress_bar, total_a_pagar, is_payment, value_updated, update_mail, payment_enable);

                                packages.add(pack);
                            }


                            // A package id may be stored as a string in "packageid". If a package
                            // on this first page has that store_data_id, its detail screen opens.
                            // For example, "1234" parses to 1234 and matches a package whose
                            // store_data_id is 1234.
                            SharedPreferences Session = getActivity().getSharedPreferences("packageid", Context.MODE_PRIVATE);

                            if (Session.contains("id")) {
                                try {

                                    // A non-numeric stored id throws NumberFormatException, which
                                    // the catch below swallows, and the key stays stored.
                                    int packageid = Integer.parseInt(Session.getString("id", ""));

                                    for (int i = 0; i < packages.size(); i++) {
                                        if (packages.get(i).getStore_data_id() == packageid) {

                                            Gson gson = new Gson();
                                            String pac = gson.toJson(packages.get(i));

                                            Intent openPackageDetail = new Intent(getActivity(), PackageDetailActivity.class);

                                            // CLEAR_TOP brings an existing PackageDetailActivity
                                            // in the task to the front and finishes the activities
                                            // above it, instead of stacking a second one.
                                            openPackageDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                            openPackageDetail.putExtra("pack", pac);

                                            getActivity().startActivity(openPackageDetail);

                                            // The stored id is removed after the first match so
                                            // the same detail screen does not reopen on later
                                            // reloads; break stops at that first match.
                                            SharedPreferences.Editor editor = Session.edit();
                                            editor.clear();
                                            editor.apply();


                                            break;

                                        }
                                    }
                                } catch (Exception e) {
                                    //Ignore a malformed stored id.
                                }


                            }
                        } else {
                            // An empty "data" array returns before the adapter is built, so the
                            // previous adapter and scroll listener stay attached to the hidden
                            // list.
                            pullRefresh.setRefreshing(false);
                            progress.setVisibility(View.GONE);
                            textIndicator.setText(text);

                            return;
                        }

                    } else {
                        pullRefresh.setRefreshing(false);
                        progress.setVisibility(View.GONE);
                        textIndicator.setText(text);

                        return;
                    }


                    // The adapter must exist before the scroll listener can fire, because loadMore
                    // notifies packageAdapter.
                    initAdapter();
                    initScrollListener();
                    pullRefresh.setRefreshing(false);
                    progress.setVisibility(View.GONE);
                    textIndicator.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                    // Runs after the list is visible so the pay button or warning reflects the
                    // packageForPay just parsed.
                    tiggerBtnPayPendingPackage();


                } catch (Exception ex) {
                    pullRefresh.setRefreshing(false);
                    progress.setVisibility(View.GONE);
                    textIndicator.setText(text);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getResources and getString throw IllegalStateException once the fragment is
                // detached; the catch then leaves the views as they are.
                try {
                    pullRefresh.setRefreshing(false);
                    String text = "";

                    // Volley's error subclasses pick the message: no connection, timeout, or
                    // anything else.
                    if (error instanceof NoConnectionError) {

                        text = getResources().getString(R.string.internet_error) + getString(R.string.push_refresh_text);

                    } else if (error instanceof TimeoutError) {
                        text = getResources().getString(R.string.error_generar_3) + getString(R.string.push_refresh_text);
                    } else {
                        text = getResources().getString(R.string.error_generar_1) + getString(R.string.push_refresh_text);
                    }

                    textIndicator.setText(text);
                    progress.setVisibility(View.GONE);
                } catch (Exception ex) {
                    //Fragment may no longer be attached.
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_packages_v2");
                params.put("user_id", customerID);
                params.put("country", iso);
                // Always page 1; next pages go through loadMore.
                params.put("page", "1");

                if (statusSession.contains("siglas")) {
                    String status = statusSession.getString("siglas", "");
                    params.put("status", status);
                } else {
                    params.put("status", "");
                }

                params.put("lang", Config.LANG);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Volley sends getParams as a URL-encoded form body, and this header declares the
                // same type.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // The shared tag lets cancelAll in onStop and in the next getHTTPpackage call reach this
        // request.
        request.setTag("package");

        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_DEFAULT_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * Appends page `page` to the list. It is guarded by last_page from the most recent first page,
     * since responses to this method do not update last_page.
     */
    private void loadMore(final String customerID, final String iso, final int page) {

        try {

            // Example: with last_page 3 and current_page 3, the listener asks for page 4 and gets
            // a toast; no row is added and no request is sent.
            if (page > last_page && getActivity() != null) {

                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.str_error_not_packages), Toast.LENGTH_SHORT).show();
                return;
            }

            isLoading = true;
            //Null item marks the loading row at the bottom of the list
            packages.add(null);
            // Notifies at the new last index, for example index 20 when 20 packages were shown.
            packageAdapter.notifyItemInserted(packages.size() - 1);



            // Normally reuses the queue made by the first page; unlike getHTTPpackage, this method
            // does not cancel pending requests.
            if (queue == null) {
                queue = Volley.newRequestQueue(xml.getContext());
            }

            Config config = new Config();
            String link = config.getLink();

            StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    int payment_enable;

                    JSONArray jsonArray;

                    try {

                        JSONObject jsonObj = new JSONObject(s);

                        // Storing current_page from the response makes the next scroll ask for the
                        // page after the one actually returned.
                        if (jsonObj.has("current_page")) {
                            current_page = jsonObj.getInt("current_page");
                        }

                        if (jsonObj.has("next_page")) {
                            next_page = jsonObj.getInt("next_page");
                        }

                        if (jsonObj.has("prev_page")) {
                            prev_page = jsonObj.getInt("prev_page");
                        }
                        //Inicio pack for pay
                        if (jsonObj.has("package_for_pay")) {
                            JSONArray jsonPackageForPay = jsonObj.getJSONArray("package_for_pay");

                            if (jsonPackageForPay.length() > 0) {

                                packageForPay = new String[jsonPackageForPay.length()];

                                for (int i = 0; i < jsonPackageForPay.length(); i++) {

                                    packageForPay[i] = jsonPackageForPay.getString(i);

                                }

                                tiggerBtnPayPendingPackage();
                            } else {
                                packageForPay = null;
                                tiggerBtnPayPendingPackage();
                            }


                        }
                        //Fin pack for pay

                        if (jsonObj.has("payment_enable")) {
                            payment_enable = jsonObj.getInt("payment_enable");
                        } else {
                            payment_enable = 0;
                        }


                        // New rows are collected apart from packages so the null row stays last
                        // until the swap below.
                        final ArrayList<com.fentevio.mbe.ebox.Model.Package> tempPackage = new ArrayList<>();

                        // No has() check here: a response without "data" throws, and the catch
                        // removes the loading row.
                        jsonArray = jsonObj.getJSONArray("data");

                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject obj = jsonArray.getJSONObject(i);

                                String total_a_pagar = "0";

                                if (obj.has("total_a_pagar")) {
                                    total_a_pagar = obj.getString("total_a_pagar");
                                }

                                int is_payment;

                                if (obj.has("is_payment")) {
                                    is_payment = obj.getInt("is_payment");
                                } else {
                                    is_payment = 0;
                                }


                                int store_data_id = 0;
                                try {

                                    if (obj.has("store_data_id")) {
                                        store_data_id = obj.getInt("store_data_id");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                double peso = 0;
                                double valor = 0;

                                try {

                                    if (obj.has("peso")) {
                                        peso = obj.getDouble("peso");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {

                                    if (obj.has("valor")) {
                                        valor = obj.getDouble("valor");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int progress_bar = 0;

                                try {

                                    if (obj.has("progress_bar")) {
                                        progress_bar = obj.getInt("progress_bar");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int value_updated = 0;

                                try {

                                    if (obj.has("value_updated")) {
                                        value_updated = obj.getInt("value_updated");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                int update_mail = 0;

                                try {

                                    if (obj.has("update_mail")) {
                                        update_mail = obj.getInt("update_mail");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                tempPackage.add(new com.fentevio.mbe.ebox.Model.Package(store_data_id, obj.getString("guia"), obj.getString("referencia"), obj.getString("siglas_estatus"), obj.getString("idebox"), obj.getString("descripcion"), peso, valor, obj.getString("courier"), obj.getString("remitente"), obj.getString("fechapro"), obj.getString("lastupd"), obj.getString("nombre_estatus"), progress_bar, total_a_pagar, is_payment, value_updated, update_mail, payment_enable));
                            }

                            if (tempPackage.size() > 0) {
                                // A zero-delay post runs the swap on a later turn of the main
                                // loop, after this callback returns.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Remove loading item
                                        packages.remove(packages.size() - 1);
                                        // Example: 20 packages plus the null row make 21 entries;
                                        // removing index 20 leaves 20, and that same index is the
                                        // one reported removed.
                                        int scrollPosition = packages.size();
                                        packageAdapter.notifyItemRemoved(scrollPosition);
                                        //Add data and notify
                                        packages.addAll(tempPackage);
                                        // A full refresh after addAll, so the adapter redraws
                                        // every row, including the newly appended ones.
                                        packageAdapter.notifyDataSetChanged();
                                        isLoading = false;

                                    }
                                }, 0);

                            }
                        } else {
                            // An empty page still clears the placeholder and isLoading.
                            // current_page already holds this response's value, so the next scroll
                            // asks for the page after it.
                            removeLoadingRow();
                            return;
                        }


                    } catch (Exception ex) {
                        //Stop on a malformed response, without its loading row.
                        removeLoadingRow();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // The placeholder is removed before any resource lookup, so it goes even
                        // if the fragment has detached and the message lookup throws.
                        removeLoadingRow();

                        String text = "";

                        if (error instanceof NoConnectionError) {

                            text = getResources().getString(R.string.internet_error) + getString(R.string.push_refresh_text);

                        } else if (error instanceof TimeoutError) {
                            text = getResources().getString(R.string.error_generar_3) + getString(R.string.push_refresh_text);
                        } else {
                            text = getResources().getString(R.string.error_generar_1) + getString(R.string.push_refresh_text);
                        }

                        if (getActivity() != null) {

                            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception ex) {
                        //Fragment may no longer be attached.
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "get_packages_v2");
                    params.put("user_id", customerID);
                    params.put("country", iso);
                    // The only parameter that differs from the first-page request.
                    params.put("page", String.valueOf(page));
                    if (statusSession.contains("siglas")) {
                        String status = statusSession.getString("siglas", "");
                        params.put("status", status);
                    } else {
                        params.put("status", "");
                    }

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

            request.setTag("package");

            request.setRetryPolicy(new DefaultRetryPolicy(
                    MY_DEFAULT_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            queue.add(request);
        } catch (IllegalStateException ex) {
            // Clears isLoading when an IllegalStateException escapes before the request is queued;
            // the scroll listener that called this sets it true again when the call returns.
            isLoading = false;
        }



    }


    /**
     * Drops the trailing null row of a next page that brought nothing, so the next scroll can
     * load it again.
     */
    private void removeLoadingRow() {
        // Assumes the last entry is the null placeholder. With 21 entries it removes index 20,
        // then reports index 20, which equals the new size.
        packages.remove(packages.size() - 1);
        packageAdapter.notifyItemRemoved(packages.size());
        isLoading = false;
    }

    /**
     * Builds a fresh adapter over the current packages list. A NullPointerException from a missing
     * activity or view is caught, and packageAdapter then keeps its previous value.
     */
    private void initAdapter() {
        try {

            // One column on phones and two on tablets, as decided by Helpers.isTablet.
            int LAYOUT = 1;

            if (Helpers.isTablet(getActivity())) {

                LAYOUT = 2;
            }

            RecyclerView content = getActivity().findViewById(R.id.ecrContentPackage);

            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), LAYOUT);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            content.setLayoutManager(layoutManager);
            // The adapter shares the packages list object, so every add or remove done elsewhere
            // must be followed by a notify call on this adapter.
            packageAdapter = new PackageAdapter(packages, R.layout.mbe_package, getActivity(), user.getMedSys(), mHandler, user.getIso());

            content.setAdapter(packageAdapter);
        } catch (NullPointerException ex) {
            //Views are gone when the activity is detached.
        }
    }

    private void initScrollListener() {
        // Every first page calls this, so the listener of the page before is dropped first.
        content.clearOnScrollListeners();
        content.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because initAdapter always installs a GridLayoutManager.
                GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {
                    // Paging triggers when the last fully visible item reaches this position:
                    // size-2 on phones, size-5 on tablets. With 20 packages, a phone loads the
                    // next page once item 18 or a later one is fully visible and a tablet once
                    // item 15 is, so a fling past the position still loads it.
                    int pos = packages.size() - 2;

                    // The tablet threshold is three rows earlier, to fit the two-column grid.
                    if (null != getActivity() && Helpers.isTablet(getActivity())) {
                        pos = packages.size() - 5;
                    }

                    // findLastCompletelyVisibleItemPosition returns -1 when no row is fully
                    // visible. A list of one package on a phone gives pos -1, so any scroll event
                    // then meets the condition.
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= pos) {
                        loadMore(user.getCustomerId(), user.getIso(), current_page + 1);
                        // Set after the call even when loadMore returned early at the last page,
                        // so the "no more packages" toast shows once, until a refresh, filter
                        // change or resume clears the flag.
                        isLoading = true;
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


        });


    }


    //Display loading
    public void showLoading() {

        // Reached through handler message 1; the dialog exists once onCreateView has run.
        loading.show();
    }

    //Dismiss loading
    public void dismissLoading() {
        // The checks make a stray or repeated message 0 harmless when no dialog is open.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * Picks the pay UI from packageForPay, the user's ISO and the API level. With pending
     * packages, ISO "DO" shows the button on API 24 and above, and below that shows the warning
     * unless "info" was stored. Any other ISO shows the button at every API level. With none
     * pending, the same branches hide what they would show.
     */
    private void tiggerBtnPayPendingPackage() {
        if (packageForPay != null && packageForPay.length > 0) {

            //Inicio IsDo
            if (user.getIso().equals("DO")) {//IsDo

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//Mayor o igual API 24
                    btnPayPendingPackages.setVisibility(View.VISIBLE);
                } else {//Menor API 24

                    if (getActivity() != null) {

                        SharedPreferences infoSession = getActivity().getSharedPreferences("infoNotPay", Context.MODE_PRIVATE);

                        // The empty branch means that once the warning has been closed, "info"
                        // exists and the warning is not shown again.
                        if (infoSession.contains("info")) {//Ya aceptó no puede pagar la guias
                        } else {//No ha aceptado no puede pagar la guias
                            alertWarning.setVisibility(View.VISIBLE);
                        }

                    }

                }

            } else {//Not Do
                btnPayPendingPackages.setVisibility(View.VISIBLE);
            }
            //Fin IsDO

        } else { //No tiene paquetes pendientes por pagar

            //Inicio IsDo
            if (user.getIso().equals("DO")) {//IsDo

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//Mayor o igual API 24
                    btnPayPendingPackages.setVisibility(View.GONE);
                } else { //Menor API 24
                    // Below API 24 only the warning is hidden; onCreateView already hid the button
                    // for those versions.
                    alertWarning.setVisibility(View.GONE);
                }

            } else {//Not Do
                btnPayPendingPackages.setVisibility(View.GONE);
            }
            //Fin IsDo

        }

    }
}
