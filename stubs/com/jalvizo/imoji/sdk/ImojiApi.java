// Stand-in for com.jalvizo.imoji.sdk.ImojiApi (the rest of the Imoji SDK): the app's Imoji client.
package com.jalvizo.imoji.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * One client for the app, made by init. Lists come from the Imoji service's featured, search and
 * fetchMultiple paths; thumbnails load with Picasso.
 */
public class ImojiApi {
    private static ImojiApi instance;

    private final ImojiApi2 api;

    private ImojiApi(Context context) {
        api = new ImojiApi2(context.getApplicationContext());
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
        api.fetchImojis("imoji/featured", callback);
    }

    /**
     * Imojis with a tag that contains the query.
     */
    public void search(String query, Callback<List<Imoji>, String> callback) {
        api.fetchImojis("imoji/search?query=" + Uri.encode(query), callback);
    }

    /**
     * The imojis of these ids, in the same order; unknown ids are left out.
     */
    public void getImojisById(List<String> ids, Callback<List<Imoji>, String> callback) {
        api.fetchImojis("imoji/fetchMultiple?ids=" + Uri.encode(TextUtils.join(",", ids), ","), callback);
    }

    /**
     * Picasso's request for the imoji's thumbnail, outlined when options are given.
     */
    public RequestCreator loadThumb(Imoji imoji, OutlineOptions options) {
        RequestCreator request = Picasso.with(api.context).load(imoji.getThumbnailUrl());
        if (options != null) {
            request = request.transform(new OutlineTransform(api.context, options));
        }
        return request;
    }
}
