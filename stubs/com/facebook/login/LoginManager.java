// Stand-in for com.facebook.login.LoginManager (Facebook Android SDK): signs in the stand-in account.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import standin.SignInScreen;

/**
 * A login signs in the account named by the system property standin.facebook.id; with none set
 * the user cancels. As from the real login screen, the answer comes to the activity's
 * onActivityResult on the main thread, which hands it on to CallbackManager.onActivityResult.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_USER_ID = "standin.facebook.id";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        SignInScreen.answer(activity, REQUEST_CODE, EXTRA_USER_ID);
    }
}
