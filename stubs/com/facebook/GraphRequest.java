// Stand-in for com.facebook.GraphRequest (Facebook Android SDK): the "me" request of the stand-in account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" request answers the signed-in stand-in account: its id from the access token, its
 * names and e-mail from the system properties standin.facebook.first_name, .last_name and .email
 * (an unset property leaves the field out). The answer comes on the main thread.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", mAccessToken.getUserId());
            me.put("first_name", System.getProperty("standin.facebook.first_name"));
            me.put("last_name", System.getProperty("standin.facebook.last_name"));
            me.put("email", System.getProperty("standin.facebook.email"));
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
