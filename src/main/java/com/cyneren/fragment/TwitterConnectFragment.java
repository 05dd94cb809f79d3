/*
 * Shows a Twitter login button and reports login start, failure, or the signed-in user's numeric
 * id to the host activity through TwitterConnectCallBack. A click notifies the host and calls
 * TwitterAuthClient.authorize. The auth result returns via onActivityResult, which must be
 * forwarded to the same client so its callback fires. onAttach supplies the host callback before
 * any click.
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

import com.cyneren.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterConnectFragment extends BaseFragment implements View.OnClickListener {

    private TwitterAuthClient mTwitterClient;
    private TwitterConnectCallBack mTwitterCallback;

    public interface TwitterConnectCallBack {

        void onStartTwLogin();

        void onTwConnectFails();

        void onTwConnectSuccess(long userId);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The client is created with the view and reused by onActivityResult, so both refer to one
        // instance and the pending authorization can complete.
        mTwitterClient = new TwitterAuthClient();
        View view = inflater.inflate(R.layout.layout_fragment_twitter_connect, container, false);
        ImageView loginBtn = (ImageView) view.findViewById(R.id.login_with_tw_btn);
        loginBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts that do not implement TwitterConnectCallBack are rejected at attach time with
            // a message naming the activity.
            mTwitterCallback = (TwitterConnectCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TwitterConnectCallBack");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_with_tw_btn:
                loginWithTwitter();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mTwitterClient.onActivityResult(requestCode, resultCode, data);
    }

    private void loginWithTwitter() {

        mTwitterCallback.onStartTwLogin();
        mTwitterClient.authorize(getActivity(), new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // Only the session's user id is passed on; the session object itself is not kept
                // here.
                mTwitterCallback.onTwConnectSuccess(twitterSessionResult.data.getId());
            }

            @Override
            public void failure(TwitterException e) {
                mTwitterCallback.onTwConnectFails();
            }
        });
    }
}
