/*
 * Base screen for the app's activities. onCreate locks portrait, hides the keyboard, sets the
 * layout from the subclass's addLayoutView, prepares preferences and the shared image loader with
 * its display options, and only then calls initComponents. onResume clears every notification and
 * records the running class name, which the options menu handler compares with each target screen
 * so the current one is not relaunched. The menu shows or hides items from the hideMenu and
 * hideSetting flags and from whether a stored user id exists. The compose and inbox items send
 * signed-out users to login.
 */
package com.cyneren.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.constants.Constants;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.LogUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.parse.ParseInstallation;

public class BaseActivity extends ActionBarActivity implements View.OnClickListener {
    private String mCurrentClassName;
    /**
     * Set by a subclass before the menu is built to hide the setting item; when false the item is
     * shown.
     */
    protected boolean hideSetting;
    /**
     * When true, the find friends, compose, inbox and profile items keep whatever visibility the
     * menu resource gives them.
     */
    protected boolean hideMenu;

    /**
     * Shared loader and default options, built in onCreate and handed to subclasses' adapters;
     * every image shows ic_default_img while loading, for an empty URI or on failure, and is
     * cached in memory and on disk.
     */
    protected ImageLoader mImageLoader;
    protected DisplayImageOptions mOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        int layoutId = addLayoutView();
        // Subclasses must override addLayoutView to return a layout resource, since the base
        // returns 0.
        setContentView(layoutId);
        // Initial custom preferences instance
        CustomPreferences.init(this);

        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(ImageLoaderConfiguration.createDefault(this));

        mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_default_img)
                .showImageForEmptyUri(R.drawable.ic_default_img)
                .showImageOnFail(R.drawable.ic_default_img).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        L.disableLogging();
        // Runs last, so subclasses can use the content view, preferences, mImageLoader and
        // mOptions inside initComponents.
        initComponents();
    }

    /**
     * Hook for the layout resource id that onCreate inflates.
     */
    protected int addLayoutView() {
        return 0;
    }

    /**
     * Hook called at the end of onCreate after the layout is set; empty here.
     */
    protected void initComponents() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // cancel all notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Stored on each resume and compared with target class simple names in
        // onOptionsItemSelected, so it is null until the first onResume.
        mCurrentClassName = getClass().getSimpleName();
        LogUtil.e("mCurrentClassName", mCurrentClassName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.ic_action_futr);
        }

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // With hideMenu set, these four items are left as the menu resource defines them.
        if (!hideMenu) {
            menu.findItem(R.id.action_find_friends).setVisible(true);
            menu.findItem(R.id.action_compose_message).setVisible(true);
            menu.findItem(R.id.action_received_message).setVisible(true);
            // Profile item only for logged-in users
            String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
            // Only an empty stored id hides profile; getPreferences falls back to "" when no id is
            // saved, and a null id falls to the else branch and shows it.
            if (userId != null && userId.equals("")) {
                menu.findItem(R.id.action_profile).setVisible(false);
            } else {
                menu.findItem(R.id.action_profile).setVisible(true);
            }

        }
        if (hideSetting) {
            menu.findItem(R.id.action_setting).setVisible(false);
        } else {
            menu.findItem(R.id.action_setting).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once per selection; the compose and inbox items need a non-empty id, otherwise
        // LoginActivity opens.
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up from any screen but HomeActivity clears the activities above home and
                // finishes this one; on HomeActivity it does nothing.
                if (!mCurrentClassName.equals(HomeActivity.class.getSimpleName())) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                return true;
            case R.id.action_compose_message:
                if (userId != null && !userId.equals("")) {
                    if (!mCurrentClassName.equals(ComposeMessageActivity.class.getSimpleName())) {
                        Intent composeIntent = new Intent(this, ComposeMessageActivity.class);
                        startActivity(composeIntent);
                    }
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.action_received_message:
                if (userId != null && !userId.equals("")) {
                    if (!mCurrentClassName.equals(ReceivedMessagesActivity.class.getSimpleName())) {
                        Intent messagesIntent = new Intent(this, ReceivedMessagesActivity.class);
                        startActivity(messagesIntent);
                    }
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }

                break;
            case R.id.action_find_friends:
                if (!mCurrentClassName.equals(FindFriendsActivity.class.getSimpleName())) {
                    Intent findFriendsIntent = new Intent(this, FindFriendsActivity.class);
                    startActivity(findFriendsIntent);
                }
                break;
            case R.id.action_profile:
                if (!mCurrentClassName.equals(ProfileActivity.class.getSimpleName())) {
                    Intent profileIntent = new Intent(this, ProfileActivity.class);
                    startActivity(profileIntent);
                }


                break;
            case R.id.action_setting:
                if (!mCurrentClassName.equals(SettingActivity.class.getSimpleName())) {
                    Intent settingIntent = new Intent(this, SettingActivity.class);
                    startActivity(settingIntent);
                }
                break;
            default:
                break;
        }
        // Handled items still reach the superclass, except home, which has already returned true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Links a signed-in user to this device's Parse installation on the server; userId must be
     * non-null, and an empty id sends nothing.
     */
    protected void loginDevice(String userId) {
        if (!userId.equals("")) {
            // The Parse installation id of this device
            String parseObjectId = ParseInstallation.getCurrentInstallation().getObjectId();
            // Send user id and Parse Id to Server
            BaseApi.getInstance(this).doLoginDevice(userId, parseObjectId);
        }
    }

}
