// Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig (Twitter Kit): the app's key and secret, unused by the stand-in sign-in.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
