/*
 * Shows the stores of the user's country in a list and stars the user's own store. onCreateView
 * reads the user from the "json" argument and posts a "get_stores" request with the user's country
 * code. The reply is either a JSON object with "error", whose text is shown, or an array of
 * stores. Each store becomes a Store row, and its id is compared with the user's store id to mark
 * it. Network failures and parse failures replace the progress bar with a message, and onDestroy
 * stops the request queue.
 */
package com.fentevio.mbe.ebox.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Adapters.StoreAdapter;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.Model.Store;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lists the stores of the user's country, the user's own store starred.
 */
public class StoreFragment extends Fragment {
    /**
     * Root of the inflated layout; it also gives the context the request queue is built from.
     */
    private View xml;
    private RecyclerView list;
    private ProgressBar loading;
    private TextView textIndicator;
    /**
     * Created in getHTTPstore and stopped in onDestroy, so requests still queued when the fragment
     * goes do not run.
     */
    private RequestQueue queue;
    /**
     * Parsed from the "json" argument; its store id decides which store is starred.
     */
    private User user;

    public StoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        xml = inflater.inflate(R.layout.fragment_store, container, false);
        list = xml.findViewById(R.id.ecrContentStore);
        loading = xml.findViewById(R.id.ecrLoadingStore);
        textIndicator = xml.findViewById(R.id.ecrTextStore);
        try {
            // A missing argument bundle, malformed JSON or a null user all throw here and land in
            // the catch, which shows an error instead of loading.
            user = new Gson().fromJson(getArguments().getString("json"), User.class);
            getHTTPstore(user.getIso());
        } catch (Exception e) {
            loading.setVisibility(View.GONE);
            textIndicator.setText(getString(R.string.error_generar_3));
        }
        return xml;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) queue.stop();
    }

    private void getHTTPstore(final String iso) {
        // Loading state: the spinner and a "processing" text stay up until one of the two
        // listeners replaces them.
        loading.setVisibility(View.VISIBLE);
        textIndicator.setText(getString(R.string.procesando));
        textIndicator.setVisibility(View.VISIBLE);
        // A new queue on each call; the field keeps the latest one for onDestroy.
        queue = Volley.newRequestQueue(xml.getContext());
        String link = new Config().getLink();
        StringRequest request = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // nextValue returns whatever the reply starts with: an object, an array or a
                    // plain value, so the kind is checked before casting.
                    Object data = new JSONTokener(response).nextValue();
                    // The server reports failures as an object carrying "error", and that text is
                    // shown as it arrives.
                    if (data instanceof JSONObject && ((JSONObject) data).has("error")) {
                        loading.setVisibility(View.GONE);
                        textIndicator.setText(((JSONObject) data).getString("error"));
                        return;
                    }
                    // Anything that is neither an error object nor an array, such as an object
                    // without "error", fails this cast and reaches the catch below.
                    JSONArray jsonStores = (JSONArray) data;
                    ArrayList<Store> stores = new ArrayList<>();
                    for (int i = 0; i < jsonStores.length(); i++) {
                        JSONObject obj = jsonStores.getJSONObject(i);
                        // Every key is required, because getString and getInt throw when one is
                        // absent, so one incomplete store rejects the whole list. A store with id
                        // 7 is starred when the user's store id is also 7.
                        stores.add(new Store(obj.getString("name"), obj.getString("state"), obj.getString("city"),
                                obj.getString("address"), obj.getString("phone"), obj.getString("email"),
                                obj.getString("schedule"), obj.getInt("id") == user.getStore_id()));
                    }
                    loading.setVisibility(View.GONE);
                    // An empty array is a valid reply and shows the "no stores" text instead of a
                    // list.
                    if (stores.size() > 0) {
                        list.setLayoutManager(new LinearLayoutManager(getContext()));
                        list.setAdapter(new StoreAdapter(stores, R.layout.store, getActivity()));
                        textIndicator.setVisibility(View.GONE);
                    } else {
                        textIndicator.setText(getString(R.string.empty_stores));
                    }
                } catch (Exception e) {
                    // The reply can arrive after the fragment has left its activity, when
                    // getString would throw, so the error text is only set while it is attached.
                    if (getActivity() != null) {
                        loading.setVisibility(View.GONE);
                        textIndicator.setText(getString(R.string.error_generar_1));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Maps the Volley failure to a message: no connection, timeout, or a generic
                    // error for every other kind.
                    if (error instanceof NoConnectionError) {
                        textIndicator.setText(getString(R.string.internet_error));
                    } else if (error instanceof TimeoutError) {
                        textIndicator.setText(getString(R.string.error_generar_3));
                    } else {
                        textIndicator.setText(getString(R.string.error_generar_1));
                    }
                    loading.setVisibility(View.GONE);
                } catch (Exception e) {
                    //Fragment may no longer be attached.
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body, matching the form-urlencoded Content-Type
                // header set below.
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_stores");
                params.put("country", iso);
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
        // The tag lets the queue cancel this request by name.
        request.setTag("stores");
        queue.add(request);
    }
}
