// Stand-in for com.jalvizo.imoji.sdk.ImojiApi2 (the rest of the Imoji SDK): the requests to the Imoji service.
package com.jalvizo.imoji.sdk;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalvizo.imoji.sdk.networking.responses.FetchImojisResponse;

import java.util.List;

/**
 * GETs paths of the Imoji service with Volley and parses the answers with Gson.
 */
class ImojiApi2 {
    static final String BASE_URL = "https://api.imoji.example/v1/";

    final Context context;
    private RequestQueue queue;

    ImojiApi2(Context context) {
        this.context = context;
    }

    /**
     * Takes the answer of one request: an error goes to onFailure with its message, a parsed
     * response to onSuccess as convert makes it.
     */
    static class ApiCallback<R, T> {
        private final Callback<T, String> callback;

        ApiCallback(Callback<T, String> callback) {
            this.callback = callback;
        }

        public void onResult(Exception ex, R result) {
            if (ex != null) {
                callback.onFailure(ex.getMessage());
            } else {
                callback.onSuccess(convert(result));
            }
        }

        /**
         * What the caller gets from a response; a response with nothing to give gives null.
         */
        protected T convert(R result) {
            return null;
        }
    }

    /**
     * An imoji list (featured, search, by ids): {"success":true,"results":[...]}.
     */
    void fetchImojis(String path, Callback<List<Imoji>, String> callback) {
        final ApiCallback<FetchImojisResponse, List<Imoji>> apiCallback =
                new ApiCallback<FetchImojisResponse, List<Imoji>>(callback) {
                    @Override
                    protected List<Imoji> convert(FetchImojisResponse result) {
                        return result.getResults();
                    }
                };
        final FetchImojisTypeToken typeToken = new FetchImojisTypeToken(this);
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        queue.add(new StringRequest(BASE_URL + path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                FetchImojisResponse result;
                try {
                    result = new Gson().fromJson(response, typeToken.getType());
                } catch (JsonParseException e) {
                    apiCallback.onResult(e, null);
                    return;
                }
                apiCallback.onResult(null, result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                apiCallback.onResult(error, null);
            }
        }));
    }
}
