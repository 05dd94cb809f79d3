// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK): sign-in stand-in, nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Accepts the call; the stand-in sign-in needs no set-up.
     */
    public static void sdkInitialize(Context context) {
    }
}
