/*
 * Shows a user's point balance and coupons, and lets the user pick a coupon value and generate a
 * coupon, all through form-encoded POSTs to the link from Config. runRequest parses the User from
 * the "json" argument and calls getHTTPcoupon, whose "get_points" response fills the balance,
 * picks which generate button is visible and builds the coupon list. Tapping either button calls
 * getHttpCouponList, which offers the "data" options in a single-choice dialog; a confirmed choice
 * goes to getHttpGenerateCoupon, which reloads the points on success. Each call kind has its own
 * lazily created, tagged Volley queue, cancelled by tag in onStop and stopped in onDestroy, and
 * the coupon-list and generate calls share one blocking progress dialog.
 */
package com.fentevio.mbe.ebox.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Adapters.CouponAdapter;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.Coupon;
import com.fentevio.mbe.ebox.Model.User;
import com.fentevio.mbe.ebox.Model.Values;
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
import org.json.JSONObject;

public class PointFragment extends Fragment {
    /**
     * Root view of the inflated layout; its context is also used to create every request queue.
     */
    private View xml;
    private TextView point;
    private RecyclerView list;
    private ProgressBar loading;
    private TextView textIndicator;
    private RequestQueue queue;
    /**
     * Replaced by a new list on every points response that has a "points" key, so coupons from an
     * earlier load are never mixed in.
     */
    ArrayList<Coupon> cupones = new ArrayList<>();
    private User user;
    private Button btnGenerateCoupon;
    private Button btnGenerateCouponGray;
    /**
     * Whichever generate button is currently visible; responses and onResume re-enable this one
     * rather than the specific button that was tapped.
     */
    private Button btnAction;
    /**
     * Compared with rewardsMinimum in setThemeToBtnGenCoupon; both come from the points response
     * and stay 0.0 until one arrives.
     */
    private Double currentPoint = 0.0;
    private Double rewardsMinimum = 0.0;
    private AlertDialog alertDialog;
    private static final String TAG = "PointFragment";
    private RequestQueue queueCouponList;
    private RequestQueue queueCouponGenerate;
    private AlertDialog confirmCoupon;
    private boolean runRequestOnResume;

    public PointFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        runRequestOnResume = false;
        xml = inflater.inflate(R.layout.fragment_point, container, false);
        point = xml.findViewById(R.id.ecrTotalPoint);
        list = xml.findViewById(R.id.ecrContentCoupon);
        list.setNestedScrollingEnabled(false);
        loading = xml.findViewById(R.id.ecrLoadingCoupon);
        textIndicator = xml.findViewById(R.id.ecrTextCoupon);
        btnGenerateCoupon = xml.findViewById(R.id.ecrBtnGenerateCoupon);
        btnGenerateCouponGray = xml.findViewById(R.id.ecrBtnGenerateCouponGray);
        // Until a points response picks a button, the normal one counts as the visible one.
        btnAction = btnGenerateCoupon;
        // Without an attached activity, no progress dialog is built and no click listeners are
        // set, which is why dismissAlertDialog checks alertDialog for null.
        if (getActivity() != null) {
            if (getArguments() != null) {
                String title = getArguments().getString("title");
                if (title != null)
                    ((TextView) getActivity().findViewById(R.id.ecrTitleFragment)).setText(title);
            }
            // Not cancelable, so the user cannot back out while a coupon-list or generate request
            // is pending; only dismissAlertDialog closes it.
            alertDialog = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(getActivity()).build();
            alertDialog.setCancelable(false);

            runRequest();

            btnGenerateCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (user != null) {
                        // Disabling the tapped button blocks repeat taps while the list request is
                        // pending; it is enabled again through btnAction once a response, an error
                        // or onResume arrives.
                        btnGenerateCoupon.setEnabled(false);
                        getHttpCouponList(user.getCustomerId(), user.getIso());
                    } else {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    }

                }
            });
            // The gray button, shown when points are below the minimum, sends the same request;
            // whether a coupon can be made is left to the server's reply.
            btnGenerateCouponGray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (user != null) {
                        btnGenerateCouponGray.setEnabled(false);
                        getHttpCouponList(user.getCustomerId(), user.getIso());
                    } else {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    }

                }
            });
        }
        return xml;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads points on every resume, which also happens right after onCreateView on the first
        // display.
        runRequest();
        // onStop cancels pending coupon requests, and Volley does not deliver callbacks for
        // cancelled requests, so the spinner and the disabled button are reset here instead.
        dismissAlertDialog();
        if (btnAction != null) btnAction.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the value chooser so it does not stay open across a stop.
        if (confirmCoupon != null && confirmCoupon.isShowing()) confirmCoupon.dismiss();

        if (queue != null) {
            // Tags must match the setTag calls in the request methods or nothing is cancelled.
            queue.cancelAll("points");
            runRequestOnResume = true;
        }

        if (queueCouponList != null) queueCouponList.cancelAll("get_points_to_generate");
        if (queueCouponGenerate != null) queueCouponGenerate.cancelAll("generate_coupon");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queues' worker threads; the fields keep the stopped queues, so nothing is sent
        // through them after this.
        if (queue != null) queue.stop();
        if (queueCouponList != null) queueCouponList.stop();
        if (queueCouponGenerate != null) queueCouponGenerate.stop();
    }

    /**
     * Drops any pending coupon-list or generate request before a reload, so a stale reply cannot
     * show a dialog over the refreshed screen.
     */
    private void runRequest() {
        if (queue != null) runRequestOnResume = true;
        if (queueCouponList != null) queueCouponList.cancelAll("get_points_to_generate");
        if (queueCouponGenerate != null) queueCouponGenerate.cancelAll("generate_coupon");

        // Any failure here shows error_generar_3, such as missing arguments, or a missing "json"
        // string, for which Gson returns null and getCustomerId then throws.
        try {
            String json = getArguments().getString("json");
            user = new Gson().fromJson(json, User.class);
            getHTTPcoupon(user.getCustomerId(), user.getIso());
        } catch (Exception e) {
            loading.setVisibility(View.GONE);
            textIndicator.setText(getString(R.string.error_generar_3));
        }
    }

    private void setThemeToBtnGenCoupon() {
        // Equality counts as enough, so 50 points against a minimum of 50 shows the normal button,
        // and 49.5 shows the gray one.
        if (currentPoint >= rewardsMinimum) {
            btnAction = btnGenerateCoupon;
            btnGenerateCouponGray.setVisibility(View.GONE);
            btnGenerateCoupon.setVisibility(View.VISIBLE);
        } else {
            btnAction = btnGenerateCouponGray;
            btnGenerateCoupon.setVisibility(View.GONE);
            btnGenerateCouponGray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loading state, then posts "get_points"; the listener handles an "error" message, a
     * "points" payload, or anything else as a generic failure.
     */
    private void getHTTPcoupon(final String customerID, final String iso) {
        loading.setVisibility(View.VISIBLE);
        textIndicator.setText(getString(R.string.procesando));
        textIndicator.setVisibility(View.VISIBLE);
        // The queue is created once and reused for every load.
        if (queue == null) {
            // One queue serves every points load, so onStop can cancel them all by the "points"
            // tag.
            queue = Volley.newRequestQueue(xml.getContext());
        }
        String link = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.has("error")) {
                        loading.setVisibility(View.GONE);
                        textIndicator.setText(data.getString("error"));
                    } else if (data.has("points")) {
                        // The text is set before parsing, so a non-numeric "points" value still
                        // appears on screen while the catch below shows error_generar_1.
                        point.setText(data.getString("points"));
                        currentPoint = Double.valueOf(data.getString("points"));
                        // A missing "rewards_minimum" throws here, so the button state and the
                        // list are left as they were and the error text is shown.
                        rewardsMinimum = Double.valueOf(data.getString("rewards_minimum"));
                        setThemeToBtnGenCoupon();
                        cupones=new ArrayList<>();
                        if (data.has("coupons")) {
                            // "coupons" is an object keyed by index strings rather than an array;
                            // keys must run "0", "1", … up to its size minus one, and a gap makes
                            // getJSONObject throw into the outer catch.
                            JSONObject dataCoupons = data.getJSONObject("coupons");
                            // An empty coupons object clears the list and says there are none.
                            if (dataCoupons.length() > 0) {
                                for (int i = 0; i < dataCoupons.length(); i++) {
                                    // For {"0":{…},"1":{…}} the length is 2, so keys "0" and "1"
                                    // are read in that order, which fixes the list order.
                                    JSONObject cupon = dataCoupons.getJSONObject(Integer.toString(i));
                                    Coupon coupon = new Coupon(cupon.getString("amount"), cupon.getString("transaction_id"), cupon.getString("generated"));
                                    cupones.add(coupon);
                                }
                                // A new layout manager and adapter are set on every load; a
                                // failure here is swallowed so the loading views below are still
                                // hidden.
                                try {
                                    LinearLayoutManager llm = new LinearLayoutManager(getContext());
                                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                                    list.setLayoutManager(llm);
                                    CouponAdapter adapter = new CouponAdapter(cupones, R.layout.coupon, getActivity());
                                    list.setAdapter(adapter);
                                } catch (Exception e) {

                                }
                                loading.setVisibility(View.GONE);
                                textIndicator.setVisibility(View.GONE);
                            } else {
                                // Removing the adapter clears coupons shown by an earlier load.
                                list.setAdapter(null);
                                loading.setVisibility(View.GONE);
                                textIndicator.setText(getResources().getString(R.string.empty_coupons));
                            }
                        } else {
                            list.setAdapter(null);
                            loading.setVisibility(View.GONE);
                            textIndicator.setText(getResources().getString(R.string.empty_coupons));
                        }
                    } else {
                        loading.setVisibility(View.GONE);
                        textIndicator.setText(getResources().getString(R.string.error_generar_3));
                    }
                } catch (Exception e) {
                    // Once the fragment is detached, getResources would throw, so the views are
                    // left alone.
                    if (getActivity() != null) {
                        loading.setVisibility(View.GONE);
                        textIndicator.setText(getResources().getString(R.string.error_generar_1));
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Maps no connection to internet_error, timeout to error_generar_3, and anything
                // else to error_generar_1; the try keeps a detached fragment from crashing when
                // getResources is called.
                try {
                    if (error instanceof NoConnectionError) {
                        textIndicator.setText(getResources().getString(R.string.internet_error));
                    } else if (error instanceof TimeoutError) {
                        textIndicator.setText(getResources().getString(R.string.error_generar_3));
                    } else {
                        textIndicator.setText(getResources().getString(R.string.error_generar_1));
                    }
                    loading.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Form fields for the shared endpoint; "action" selects the operation, and the
                // other two calls differ only in that value and their own extra field.
                Map<String, String> parametros = new HashMap<>();
                parametros.put("action", "get_points");
                parametros.put("user_id", customerID);
                parametros.put("country", iso);
                parametros.put("lang", Config.LANG);
                return parametros;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Matches the form encoding Volley uses for the getParams body.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        request.setTag("points");
        queue.add(request);

    }

    /**
     * Asks the server which coupon values the user can choose; the reply must hold an "error"
     * message or a "data" array of objects with "key" and "value".
     */
    private void getHttpCouponList(final String customerID, final String iso) {
        alertDialog.show();
        if (queueCouponList == null) {
            queueCouponList = Volley.newRequestQueue(xml.getContext());
        }
        String link = new Config().getLink();

        StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.has("error")) {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), data.getString("error"));
                    } else if (data.has("data")) {
                        JSONArray dataArray = data.getJSONArray("data");
                        if (dataArray.length() > 0) {
                            final ArrayList<Values> values = new ArrayList<>();
                            // items and values are filled at the same index, so the index picked
                            // in the dialog finds its key; for [{"key":"a","value":"A"}] the user
                            // sees "A" and "a" is sent.
                            String[] items = new String[dataArray.length()];
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject option = dataArray.getJSONObject(i);
                                values.add(new Values(option.getString("key"), option.getString("value")));
                                items[i] = option.getString("value");
                            }
                            dismissAlertDialog();
                            confirmCoupon = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.str_select_coupon_val))
                                    .setSingleChoiceItems(items, -1, new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int i) {
                                            dialog.dismiss();

                                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // i is the index picked in the chooser, captured as
                                                    // final so this later listener sends the matching
                                                    // key.
                                                    getHttpGenerateCoupon(customerID, iso, values.get(i).getKey());
                                                }
                                            };
                                            Helpers.Confirm(getActivity(), dialogClickListener, getResources().getString(R.string.str_confirm_gen_coupon));

                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .show();

                        } else {
                            // An empty option list just closes the spinner with no message and no
                            // chooser.
                            dismissAlertDialog();
                        }
                    } else {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    }
                    // Reached after every parsed reply, so the button is usable again while the
                    // chooser or an alert is open.
                    btnAction.setEnabled(true);
                } catch (Exception e) {
                    if (getActivity() != null) {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
                        btnAction.setEnabled(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissAlertDialog();
                    if (error instanceof NoConnectionError) {
                        Helpers.Alert(getContext(), getResources().getString(R.string.internet_error));
                    } else if (error instanceof TimeoutError) {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    } else {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
                    }
                    // Both the loading view and btnAction are reset here too, because this path
                    // skips the success listener.
                    loading.setVisibility(View.GONE);
                    btnAction.setEnabled(true);
                } catch (Exception e) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("action", "get_points_to_generate");
                parametros.put("user_id", customerID);
                parametros.put("country", iso);
                parametros.put("lang", Config.LANG);
                return parametros;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Tag used by onStop and runRequest to cancel a pending list request.
        request.setTag("get_points_to_generate");
        queueCouponList.add(request);
    }

        /**
         * Sends the chosen key as "coupon_val"; a "success" message is shown and then points are
         * reloaded, while "error" and other replies only show an alert.
         */
        private void getHttpGenerateCoupon(final String customerID, final String iso, final String val) {
        alertDialog.show();
        if (queueCouponGenerate == null) {
            queueCouponGenerate = Volley.newRequestQueue(xml.getContext());
        }
        String link = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The generate button is not re-enabled here, since the list reply already did
                    // that before the chooser appeared.
                    JSONObject data = new JSONObject(response);
                    if (data.has("error")) {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), data.getString("error"));
                    } else if (data.has("success")) {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), data.getString("success"));
                        // Reloads with the stored user rather than this method's parameters, so
                        // the balance and coupon list include the new coupon.
                        getHTTPcoupon(user.getCustomerId(), user.getIso());
                    } else {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        dismissAlertDialog();
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    dismissAlertDialog();
                    if (error instanceof NoConnectionError) {
                        Helpers.Alert(getContext(), getResources().getString(R.string.internet_error));
                    } else if (error instanceof TimeoutError) {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_3));
                    } else {
                        Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
                    }
                    // Only hides the loading view; the spinner was already dismissed at the top of
                    // this handler.
                    loading.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("action", "generate_coupon");
                parametros.put("user_id", customerID);
                parametros.put("country", iso);
                parametros.put("coupon_val", val);
                parametros.put("lang", Config.LANG);
                return parametros;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Tag used by onStop and runRequest to cancel a pending generate request.
        request.setTag("generate_coupon");
        queueCouponGenerate.add(request);
    }

    private void dismissAlertDialog() {
        // The null check covers a view created without an activity, where the progress dialog was
        // never built.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
    }
}
