/*
 * A Volley StringRequest that POSTs a prepared JSON string and hands the response text to the
 * listener, using the same 30-second timeout as CustomVolleyJsonObjectRequest.
 */
package com.cyneren.customvolleylib;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * POSTs a JSON body and answers the raw response text.
 */
public class CustomStringRequest extends StringRequest {

    private final String mJsonBody;

    public CustomStringRequest(String url, String jsonBody, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        mJsonBody = jsonBody;
        // Only the timeout differs from Volley's defaults; retries and backoff keep their default
        // values.
        setRetryPolicy(new DefaultRetryPolicy(CustomVolleyJsonObjectRequest.CONNECTION_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            // Encoded as UTF-8 to match the charset declared in getBodyContentType.
            return mJsonBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
