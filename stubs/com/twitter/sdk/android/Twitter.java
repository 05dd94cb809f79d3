// Stand-in for com.twitter.sdk.android.Twitter (Twitter Kit for Fabric): the sign-in itself is TwitterAuthClient's.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    /**
     * The stand-in sign-in needs no key, so the config is not used.
     */
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
