// Stand-in for com.facebook.CallbackManager (Facebook Android SDK).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Takes the login screen's answer, which the hosting activity forwards from its onActivityResult,
 * and reports it to the login callback registered here.
 */
public class CallbackManager {
    private FacebookCallback<LoginResult> mLoginCallback;

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    /**
     * True when the result was a login answer and went to the callback.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || mLoginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            String userId = data.getStringExtra(LoginManager.EXTRA_USER_ID);
            mLoginCallback.onSuccess(new LoginResult(new AccessToken(userId)));
        } else {
            mLoginCallback.onCancel();
        }
        return true;
    }
}
