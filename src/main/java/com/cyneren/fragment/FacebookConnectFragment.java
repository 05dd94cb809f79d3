/*
 * Shows a Facebook login button and reports each stage of the login to the host activity through
 * FacebookConnectCallBack. A click notifies the host and starts a read-permission login. The
 * result returns via onActivityResult into the CallbackManager, which calls facebookCallback. On
 * success a Graph "me" request fetches the profile, and the host receives a filled UserEntity or
 * an error. mFacebookCallback is set in onAttach, and every step reports through it.
 */
package com.cyneren.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cyneren.R;
import com.cyneren.entities.UserEntity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookConnectFragment extends BaseFragment {

    private CallbackManager mCallbackManager;
    /**
     * Read permissions requested at login; the Graph response is later read for its email field.
     */
    private final List<String> mPermissions = Arrays.asList("public_profile", "email");
    private FacebookConnectCallBack mFacebookCallback;

    public interface FacebookConnectCallBack {

        void onStartFbLogin();

        void onFbConnectFails();

        void onFbRequestComplete(UserEntity user);

        void onFbConnectSuccess();

        void onFbRequestError();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A new CallbackManager is made on each view creation and registered with the shared
        // LoginManager, so onActivityResult must forward to this same instance for
        // facebookCallback to fire.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, facebookCallback);
        View view = inflater.inflate(R.layout.layout_fragment_facebook_connect, container, false);
        ImageView loginWithFb = (ImageView) view.findViewById(R.id.login_with_fb_btn);
        loginWithFb.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, with a message naming the activity, when the host does not
            // implement the callback interface.
            mFacebookCallback = (FacebookConnectCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FacebookConnectCallBack");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_with_fb_btn:
                doLogInFacebook();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login screen's result to the Facebook SDK, which then calls onSuccess,
        // onCancel or onError on facebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            mFacebookCallback.onFbConnectSuccess();
            // The host hears of the connection before the profile arrives; the profile is
            // delivered later by onFbRequestComplete or onFbRequestError.
            makeRequest(loginResult);
        }

        @Override
        public void onCancel() {
            mFacebookCallback.onFbConnectFails();
        }

        @Override
        public void onError(FacebookException e) {
            mFacebookCallback.onFbConnectFails();
        }
    };

    private void makeRequest(LoginResult result) {

        GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                try {
                    UserEntity user = new UserEntity();
                    // optString yields an empty string for a missing field, so a profile without
                    // an email still produces a UserEntity; a null jsonObject instead throws and
                    // is reported as onFbRequestError.
                    user.setLastName(jsonObject.optString("last_name"));
                    user.setFirstName(jsonObject.optString("first_name"));
                    user.setEmail(jsonObject.optString("email"));
                    user.setFacebookId(jsonObject.optString("id"));
                    mFacebookCallback.onFbRequestComplete(user);

                } catch (Exception e) {
                    mFacebookCallback.onFbRequestError();
                }
            }
        }).executeAsync();
    }

    private void doLogInFacebook() {

        // The host is notified before the SDK opens its login screen.
        mFacebookCallback.onStartFbLogin();
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), mPermissions);
    }

}
