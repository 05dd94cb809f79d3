// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    /**
     * Unlike the SDK's LoginResult, this takes only the token, with no granted or denied
     * permission sets.
     */
    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
