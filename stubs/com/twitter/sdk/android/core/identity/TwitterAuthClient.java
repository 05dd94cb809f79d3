// Stand-in for com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit): signs in the stand-in account.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import standin.SignInScreen;

/**
 * Authorizing signs in the account whose numeric id the system property standin.twitter.id
 * gives; with none set it fails. As from the real authorization screen, the answer comes to the
 * activity's onActivityResult on the main thread, which hands it on to onActivityResult here.
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static final String EXTRA_USER_ID = "standin.twitter.id";

    private Callback<TwitterSession> mCallback;

    public void authorize(final Activity activity, Callback<TwitterSession> callback) {
        mCallback = callback;
        SignInScreen.answer(activity, REQUEST_CODE, EXTRA_USER_ID);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = mCallback;
        mCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            long userId = Long.parseLong(data.getStringExtra(EXTRA_USER_ID));
            callback.success(new Result<TwitterSession>(new TwitterSession(userId)));
        } else {
            callback.failure(new TwitterException("Authorization failed"));
        }
    }
}
