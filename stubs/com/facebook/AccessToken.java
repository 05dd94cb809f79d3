// Stand-in for com.facebook.AccessToken (Facebook Android SDK): the token of the stand-in account.
package com.facebook;

public class AccessToken {
    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
