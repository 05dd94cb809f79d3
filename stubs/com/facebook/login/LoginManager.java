// Stand-in for com.facebook.login.LoginManager (Facebook Android SDK): signs in the stand-in account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.Method;
import java.util.Collection;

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
        String userId = System.getProperty("standin.facebook.id");
        final Intent data = new Intent();
        data.putExtra(EXTRA_USER_ID, userId);
        final int resultCode = userId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // onActivityResult is protected: the answer is handed in as the system would.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
