package com.cyneren.customvolleylib;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Sends a JSON body and answers the JSON object the server returns, with the app's timeout.
 */
public class CustomVolleyJsonObjectRequest extends JsonObjectRequest {

    /**
     * Same value as BaseApi.CONNECTION_TIMEOUT (30 seconds).
     */
    static final int CONNECTION_TIMEOUT = 30000;

    public CustomVolleyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(CONNECTION_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
