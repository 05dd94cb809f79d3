// Stand-in for com.jalvizo.imoji.sdk.ImojiApi (the rest of the Imoji SDK): the app's Imoji client and its requests.
package com.jalvizo.imoji.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalvizo.imoji.sdk.networking.responses.FetchImojisResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * One client for the app, made by init. Lists come from the Imoji service's featured, search and
 * fetchMultiple paths, GET with Volley and parsed with Gson; thumbnails load with Picasso.
 */
public class ImojiApi {
    static final String BASE_URL = "https://api.imoji.example/v1/";

    private static ImojiApi instance;

    final Context context;
    private RequestQueue queue;

    private ImojiApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Makes the client; no request is made. The stand-in service asks for no credentials, so
     * the client id and secret are not sent.
     */
    public static void init(Context context, String clientId, String clientSecret) {
        instance = new ImojiApi(context);
    }

    public static ImojiApi with(Context context) {
        return instance;
    }

    public void getFeatured(Callback<List<Imoji>, String> callback) {
        fetchImojis("imoji/featured", callback);
    }

    /**
     * Imojis with a tag that contains the query.
     */
    public void search(String query, Callback<List<Imoji>, String> callback) {
        fetchImojis("imoji/search?query=" + Uri.encode(query), callback);
    }

    /**
     * The imojis of these ids, in the same order; unknown ids are left out.
     */
    public void getImojisById(List<String> ids, Callback<List<Imoji>, String> callback) {
        fetchImojis("imoji/fetchMultiple?ids=" + Uri.encode(TextUtils.join(",", ids), ","), callback);
    }

    /**
     * Picasso's request for the imoji's thumbnail, outlined when options are given.
     */
    public RequestCreator loadThumb(Imoji imoji, OutlineOptions options) {
        RequestCreator request = Picasso.with(context).load(imoji.getThumbnailUrl());
        if (options != null) {
            request = request.transform(new OutlineTransform(context, options));
        }
        return request;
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
