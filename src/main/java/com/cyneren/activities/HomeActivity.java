package com.cyneren.activities;

/**
 * The launcher: the public discover feed with the app's menu. DiscoverMessagesActivity without a
 * "com.cyneren.friend_user_id" extra already shows that feed; this subclass only gives the screen
 * its own name, which BaseActivity compares so that Up does not reopen Home.
 */
public class HomeActivity extends DiscoverMessagesActivity {
}
