/*
 * Sets up the app-wide services once, when the process creates the Application and before any
 * activity runs: Fabric with Crashlytics and Twitter login, Parse with this device's installation
 * record, ImojiApi and the Facebook SDK.
 */
package com.cyneren;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.jalvizo.imoji.sdk.ImojiApi;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class FutrApplication extends Application {
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    @Override
    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Crashlytics(), new Twitter(authConfig));

        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        // Registers this device's installation with Parse without blocking startup;
        // BaseActivity.loginDevice later reads its object id.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        ImojiApi.init(this, "YOUR_IMOJI_CLIENT_ID", "YOUR_IMOJI_CLIENT_SECRET");
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

}
