/*
 * Sends one form-encoded POST to the configured link asking the server to hide a pre-alert for a
 * store data id and country, and reports progress through empty Handler messages. Message 1 goes
 * out before the request is queued. Every outcome then sends 0, and only a reply without an
 * "error" key also sends 2. Failures are shown through Helpers.Alert on the given activity.
 */
package com.fentevio.mbe.ebox.Helpers;

import android.app.Activity;
import android.os.Handler;

import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.R;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    public static void hidePreAlert(final Handler handler, final Activity act, final int store_data_id, final String iso){

        handler.sendEmptyMessage(1);

        // The shared queue runs the request, and this method returns without waiting for the
        // reply.
        RequestQueue queue = Helpers.appQueue(act);
        String link = new Config().getLink();
        StringRequest sr = new StringRequest(Request.Method.POST,link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    //Success Callback
                    JSONObject json = new JSONObject(response);

                    // Any parsed reply carrying an "error" key counts as a failure, and the
                    // server's text is shown as sent.
                    if (json.has("error")) {
                        // JSON error
                        handler.sendEmptyMessage(0);
                        Helpers.Alert(act,json.getString("error"));
                    } else {
                        // On success 0 is sent before 2, so the handler sees them in that order.
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessage(2);
                    }

                } catch (JSONException e) {
                    handler.sendEmptyMessage(0);
                    Helpers.Alert(act,act.getString(R.string.error_generar_1));

                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Failure Callback
                handler.sendEmptyMessage(0);
                // Only a missing connection gets its own message; timeouts and all other Volley
                // errors share the generic string.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(act,act.getString(R.string.internet_error));
                }else if (error instanceof TimeoutError){
                    Helpers.Alert(act,act.getString(R.string.error_generar_1));
                }else{
                    Helpers.Alert(act,act.getString(R.string.error_generar_1));
                }
            }
        }){

            @Override
            protected Map<String, String> getParams(){
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("action","hideprealert");
                // The id is sent as decimal text, so 42 becomes "42".
                params.put("sdid",String.valueOf(store_data_id));
                params.put("country",String.valueOf(iso));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // The tag lets callers drop this request with the queue's cancelAll using the same tag.
        sr.setTag("request");

        queue.add(sr);
    }
}
