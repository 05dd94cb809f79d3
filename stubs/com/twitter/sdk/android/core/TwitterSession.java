// Stand-in for com.twitter.sdk.android.core.TwitterSession (Twitter Kit): the signed-in account.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long mId;

    public TwitterSession(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
