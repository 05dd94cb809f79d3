/*
 * Runs the signed-in user's own profile screen. It loads the saved user, fetches profile details,
 * the pending friend-request count and the unread-message count, and then fills one ListView from
 * whichever of three tabs is checked: friends, sent messages or future messages. Each tab keeps
 * its own cached list, which is fetched on first display, on pull-to-refresh, or page by page when
 * the user scrolls near the end of a message tab. Each fetch callback rebinds the list only if its
 * tab is still checked. The future tab runs a countdown for its first queued message and drops
 * that message when the countdown ends, while a new profile photo goes through picking, cropping
 * and a background upload.
 */
package com.cyneren.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.R;
import com.cyneren.adapters.FriendsAdapter;
import com.cyneren.adapters.MessagesAdapter;
import com.cyneren.adapters.ProfileFutureMessagesAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.apis.UploadApi;
import com.cyneren.entities.MessageEntity;
import com.cyneren.entities.UserEntity;
import com.cyneren.imagecrop.Crop;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.SwipeDismissListViewTouchListener;
import com.cyneren.views.UserImageWithTextView;
import com.cyneren.views.flipviews.FlipCountDownView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        FriendsAdapter.OnResponseFriendRequestListener, FlipCountDownView.OnCountDownFinishListener {

    /**
     * mLastFirstVisibleItem holds the first visible row from the previous scroll event, so the
     * next event can tell upward from downward scrolling. mFriendRequestCount backs the request
     * badge: the request fetch sets it, the friends fetch recounts it, and each answered request
     * lowers it by one.
     */
    private int mLastFirstVisibleItem, mFriendRequestCount;

    /**
     * Set when a next-page fetch starts and cleared when it ends. While it is true, scroll events
     * start no further page and pull-to-refresh is cancelled at once.
     */
    private boolean isLoading;

    /**
     * Null until the first sent-messages fetch succeeds. A null list is what makes that tab fetch
     * when shown, and paging appends to this same list.
     */
    private List<MessageEntity> mSentMessages;

    /**
     * Follows the same rules as the sent list: null means not yet fetched. Its first element is
     * the message the countdown runs for.
     */
    private List<MessageEntity> mFutureMessages;

    private TextView mEmptyTxt, mNumberOfRequestTxt;

    private LinearLayout mInviteLayout;

    /**
     * Null until the first successful friends fetch. Swipe-dismiss removes rows from this list
     * directly.
     */
    private List<UserEntity> mFriends;

    /**
     * The saved user loaded at start. Its id and token go into every request except friend
     * deletion, and its region and country are updated from the server.
     */
    private UserEntity mUser;

    private ListView mListView;

    private TextView mInboxNumber, mNumOfFutureMessages;

    private Dialog mDialog;

    private SwipeRefreshLayout mRefreshLayout;

    private RadioGroup mTabGroup;

    private UserImageWithTextView mUserImgProfile;

    private SwipeDismissListViewTouchListener mTouchListener;

    private FlipCountDownView mCountDownView;

    private LinearLayout mCountDownLayout;

    /**
     * Read from the launching intent. When true, Back opens a fresh home task instead of just
     * finishing this screen.
     */
    private boolean isCatchBackPress;

    /**
     * Page size for both message tabs. Each request offset is the page number times this value.
     */
    private final int MESSAGE_LIMIT = 10;

    @Override
    protected int addLayoutView() {
        return R.layout.activity_profile;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Everything below reads mUser without a null check, so a saved user must exist before
        // this screen opens.
        mUser = Utilities.getSavedUserInfo();
        boolean isLogin = getIntent().getBooleanExtra(Constants.INTENT_USER_PROFILE, false);
        isCatchBackPress = getIntent().getBooleanExtra(Constants.INTENT_CATCH_BACK_PRESS, false);
        if (isLogin) loginDevice(mUser.getId());
        mListView = (ListView) findViewById(R.id.profile_list_view);
        mTabGroup = (RadioGroup) findViewById(R.id.profile_tabs_layout);
        mInboxNumber = (TextView) findViewById(R.id.profile_inbox_number);
        mEmptyTxt = (TextView) findViewById(R.id.profile_no_future_message);
        ImageView inboxBtn = (ImageView) findViewById(R.id.profile_inbox_btn);
        mInviteLayout = (LinearLayout) findViewById(R.id.find_friends_invite_layout);
        mNumberOfRequestTxt = (TextView) findViewById(R.id.friend_number_of_request);
        TextView editUserImgBtn = (TextView) findViewById(R.id.profile_user_img_edit);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.profile_refresh_layout);
        mUserImgProfile = (UserImageWithTextView) findViewById(R.id.profile_user_image);
        mNumOfFutureMessages = (TextView) findViewById(R.id.friend_number_of_future_messages);
        mCountDownView = (FlipCountDownView) findViewById(R.id.profile_countdown_view);
        mCountDownLayout = (LinearLayout) findViewById(R.id.received_countdown_layout);

        Utilities.setProfileText(mUserImgProfile, mUser.getFirstName());

        // Handles swipe-dismiss for the list. It is built here but attached as a touch listener
        // only on the friends tab, while its scroll listener stays active on every tab.
        mTouchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.Callbacks() {
            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDelete(int position) {
                // The friend is read from the adapter before its row leaves mFriends. The row
                // disappears at once and the server delete runs afterwards; a failed delete
                // reloads the current tab.
                UserEntity friend = (UserEntity) mListView.getAdapter().getItem(position);
                mFriends.remove(position);
                ((FriendsAdapter) mListView.getAdapter()).notifyDataSetChanged();
                deleteFriend(friend.getId());
            }

            @Override
            public void onMarkAsRead(int position) {

            }

            @Override
            public void onStartSwipe() {

            }

            @Override
            public void onEndSwipe() {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging applies only to the two message tabs, because the friends list is fetched
                // whole.
                int checkedId = mTabGroup.getCheckedRadioButtonId();
                if (checkedId != R.id.profile_tab_friends) {
                    if (totalItemCount != 0) {
                        // Paging needs two conditions: no page is already loading, and the list
                        // has more rows than fit on screen.
                        if (!isLoading && totalItemCount > visibleItemCount) {
                            // Events that report the same first row are ignored. Otherwise the
                            // stored row is updated, and only downward movement, where the first
                            // row grows, can trigger a load.
                            if (mLastFirstVisibleItem != firstVisibleItem) {
                                boolean scrollUp = mLastFirstVisibleItem > firstVisibleItem;
                                mLastFirstVisibleItem = firstVisibleItem;
                                if (!scrollUp) {
                                    int lastItem = firstVisibleItem + visibleItemCount;
                                    // Loads when the last visible row is within two of the end.
                                    // Example: with 10 rows, first visible row 3 and 5 visible,
                                    // lastItem is 8, which meets 10 - 2, so isLoading is set and
                                    // the next page is requested.
                                    if (lastItem >= totalItemCount - 2) {
                                        isLoading = true;
                                        loadData(false, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Swipe-dismiss starts detached. getFriends attaches it, and the message tabs detach it
        // again.
        mListView.setOnTouchListener(null);
        mListView.setOnScrollListener(mTouchListener.makeScrollListener());
        // Runs before the checked-change listener is registered, so checking the friends tab here
        // only selects it. The load for that tab comes later through displayUserInfo.
        getIntentData(getIntent());
        inboxBtn.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mInviteLayout.setOnClickListener(this);
        editUserImgBtn.setOnClickListener(this);
        mCountDownView.setOnFinishListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mTabGroup.setOnCheckedChangeListener(this);
        // Started last, after all views and listeners exist, because its callbacks fill those
        // views and then load the checked tab.
        getUserInformation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown runs only while the screen is in the foreground. onResume restarts it for
        // the future tab from the cached list.
        stopRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTabGroup.getCheckedRadioButtonId() == R.id.profile_tab_future) {
            displayFutureViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_CHOOSE_IMG_FROM_GALLERY) {
                // A gallery pick returns its Uri in the result intent.
                Uri imageUri = data.getData();
                doCropImage(imageUri);

            } else if (requestCode == Constants.REQUEST_CODE_CHOOSE_IMG_FROM_CAMERA) {
                // The camera result is read from the fixed file named by IMAGE_NAME rather than
                // from the result intent. The crop also writes its output to a file with the same
                // name.
                Uri imageUri = Utilities.createFile(Constants.IMAGE_NAME, false);
                doCropImage(imageUri);

            } else if (requestCode == Crop.REQUEST_CROP) {
                // A finished crop starts the upload on a background task.
                new UploadUserImage().execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final Intent findFriendIntent;
        switch (v.getId()) {
            case R.id.find_friends_invite_layout:
                Utilities.showInviteDialog(this, true, mImageLoader, mOptions, null);
                break;

            case R.id.profile_user_img_edit:
                Utilities.showPickerImageDialog(this, Constants.REQUEST_CODE_CHOOSE_IMG_FROM_CAMERA,
                        Constants.REQUEST_CODE_CHOOSE_IMG_FROM_GALLERY);
                break;

            // These two cases are reachable only after displayUserInfo has registered the follower
            // and following labels as click targets.
            case R.id.profile_user_followers:
                findFriendIntent = new Intent(this, FindFriendsActivity.class);
                findFriendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_ID, mUser.getId());
                findFriendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWERS, true);
                startActivity(findFriendIntent);
                break;

            case R.id.profile_user_followings:
                findFriendIntent = new Intent(this, FindFriendsActivity.class);
                findFriendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_ID, mUser.getId());
                findFriendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWINGS, true);
                startActivity(findFriendIntent);
                break;

            case R.id.profile_inbox_btn:
                Intent inboxIntent = new Intent(this, ReceivedMessagesActivity.class);
                startActivity(inboxIntent);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh is refused while a page is loading, and the spinner that the gesture started
        // is turned off at once.
        if (!isLoading) {
            loadData(true, false);
        } else {
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A tab switch reuses that tab's cached list when it exists and fetches only when the list
        // is still null.
        loadData(false, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike the first intent, this one arrives after the checked-change listener is set. A
        // friends link therefore also loads that tab if it changes the selection.
        super.onNewIntent(intent);
        getIntentData(intent);
    }

    @Override
    public void onBackPressed() {
        // Starting HomeActivity with NEW_TASK and CLEAR_TASK replaces the whole task instead of
        // simply popping this screen.
        if (isCatchBackPress) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        } else
            super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows of the friends tab open anything; taps on message rows do nothing.
        int checkedId = mTabGroup.getCheckedRadioButtonId();
        UserEntity friend;
        FriendsAdapter friendsAdapter;
        Intent friendProfileIntent;
        switch (checkedId) {
            case R.id.profile_tab_friends:
                friendsAdapter = (FriendsAdapter) parent.getAdapter();
                friend = (UserEntity) friendsAdapter.getItem(position);
                friendProfileIntent = new Intent(this, FriendProfileActivity.class);
                friendProfileIntent.putExtra(Constants.INTENT_FRIEND_USER_ID, friend.getId());
                startActivity(friendProfileIntent);
                break;
        }
    }

    /**
     * Shows the countdown row and counts toward the given queue date. onFinish is called back when
     * the countdown ends.
     */
    private void startRefreshTimer(long queueDate) {
        mCountDownLayout.setVisibility(View.VISIBLE);
        mCountDownView.startRefreshTimer(queueDate);
    }

    private void getIntentData(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // The leading slash of the path is dropped, so a Uri with path "/friends" selects
                // the friends tab. Any other path leaves the tab as it is.
                String type = data.getPath().substring(1);
                if (type.equals("friends"))
                    mTabGroup.check(R.id.profile_tab_friends);
            }
        }
    }

    private void stopRefreshTimer() {
        mCountDownView.stopRefreshTimer();
        mCountDownLayout.setVisibility(View.GONE);
    }

    /**
     * Do crop user photo
     */
    private void doCropImage(Uri imageUri) {
        // Crops to a 500 by 500 square and writes the output to the IMAGE_NAME file. The crop
        // result then starts the upload.
        new Crop(imageUri)
                .withAspect(500, 500)
                .asSquare()
                .output(Utilities.createFile(Constants.IMAGE_NAME, false))
                .start(this);
    }

    private void displayUserInfo(UserEntity user) {
        // The loading dialog from getUserInformation is dismissed on every outcome. With a null
        // user nothing else happens, so no tab is loaded.
        Utilities.dismissDialog(mDialog);
        if (user != null) {
            final TextView userNameTxt = (TextView) findViewById(R.id.profile_user_name);
            final TextView locationTxt = (TextView) findViewById(R.id.profile_user_location);
            final TextView followersTxt = (TextView) findViewById(R.id.profile_user_followers);
            final TextView followingsTxt = (TextView) findViewById(R.id.profile_user_followings);
            final TextView friendCountTxt = (TextView) findViewById(R.id.profile_user_friend_count);
            // Both labels take the friend-count label's paint flags plus underline, which marks
            // them as clickable links.
            followersTxt.setPaintFlags(friendCountTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            followingsTxt.setPaintFlags(friendCountTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            String countryStr;
            // A missing or empty region shows only the country. Otherwise, for example, region
            // "Ontario" and country "Canada" show "Ontario, Canada".
            if (user.getRegion() == null || user.getRegion().equals("")) {
                countryStr = user.getCountry();
            } else {
                countryStr = String.format("%s, %s", user.getRegion(), user.getCountry());
            }
            locationTxt.setText(countryStr);
            userNameTxt.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
            friendCountTxt.setText(String.format("%s friends", user.getFriendCount()));
            // A zero count hides the label, but INVISIBLE keeps its space in the layout.
            if (user.getFollowerNumber() > 0) {
                followersTxt.setVisibility(View.VISIBLE);
                followersTxt.setText(String.format("%s followers", user.getFollowerNumber()));
            } else {
                followersTxt.setVisibility(View.INVISIBLE);
            }
            if (user.getFollowingNumber() > 0) {
                followingsTxt.setVisibility(View.VISIBLE);
                followingsTxt.setText(String.format("%s following", user.getFollowingNumber()));
            } else {
                followingsTxt.setVisibility(View.INVISIBLE);
            }
            Utilities.setProfileText(mUserImgProfile, user.getFirstName());
            mUserImgProfile.displayImage(String.format(ApiConstants.URL_USER_IMAGE,
                    user.getId()), mImageLoader, mOptions);
            // Save user information
            mUser.setRegion(user.getRegion());
            mUser.setCountry(user.getCountry());
            // The region and country from the server are written back into the saved user.
            Utilities.saveUserInfo(mUser);

            // The follower and following labels become clickable only once their counts have been
            // set.
            followingsTxt.setOnClickListener(this);
            followersTxt.setOnClickListener(this);
            // The first tab load waits for the profile to arrive. A failed profile fetch therefore
            // leaves the list empty until a refresh or a tab change.
            loadData(false, false);
        }
    }

    /**
     * isRefresh forces a new fetch of the checked tab. isLoadMore appends the next page instead of
     * rebinding the list; the friends tab ignores it.
     */
    private void loadData(boolean isRefresh, boolean isLoadMore) {
        // Check the selected tab
        int checkedId = mTabGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.profile_tab_friends:
                // The invite row shows only on the friends tab.
                mInviteLayout.setVisibility(View.VISIBLE);
                // Get all friends of this user
                getFriends(isRefresh);
                break;

            case R.id.profile_tab_sent:
                mInviteLayout.setVisibility(View.GONE);
                openSentMessages(isRefresh, isLoadMore);
                break;

            case R.id.profile_tab_future:
                mInviteLayout.setVisibility(View.GONE);
                openFutureMessages(isRefresh, isLoadMore);
                break;
        }
    }

    @Override
    public void onResponse() {
        // Called by the friends adapter after a request is answered. The badge drops by one
        // without a refetch.
        mFriendRequestCount--;
        Utilities.setupNumberView(mNumberOfRequestTxt, mFriendRequestCount);
    }

    /**
     * Get user information
     */
    private void getUserInformation() {
        // Three requests start together and may finish in any order. Only the profile request
        // dismisses this dialog.
        mDialog = CustomLoadingDialog.show(this);
        // Get user active data
        BaseApi.getInstance(this).getUserInformation(mUser.getId(), mUser.getId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The profile arrives as a JSON array whose first object is this user.
                            // Malformed JSON is handled the same way as a network error.
                            UserEntity user = new JsonParser().parseUserWithIdObject(new JSONArray(response).getJSONObject(0));
                            displayUserInfo(user);
                        } catch (JSONException e) {
                            displayUserInfo(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        displayUserInfo(null);
                    }
                });

        // Get request friend request user active
        BaseApi.getInstance(this).getFriendsByStatus(mUser.getId(), mUser.getToken(), "need_confirmation",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The badge shows the length of the returned array of pending
                            // requests. An unparsable response counts as zero.
                            mFriendRequestCount = new JSONArray(response).length();
                        } catch (JSONException e) {
                            mFriendRequestCount = 0;
                        }
                        Utilities.setupNumberView(mNumberOfRequestTxt, mFriendRequestCount);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utilities.setupNumberView(mNumberOfRequestTxt, 0);
                    }
                });

        // Get unread message number
        BaseApi.getInstance(this).getUnreadMessageCount(mUser.getId(), mUser.getToken(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int unreadMessageCount = 0;
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt gives 0 when "count" is missing or not a number. A parse
                            // failure also leaves the badge at zero.
                            unreadMessageCount = json.optInt("count");
                        } catch (JSONException e) {
                        }
                        Utilities.setupNumberView(mInboxNumber, unreadMessageCount);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utilities.setupNumberView(mInboxNumber, 0);
                    }
                });
    }

    private void openFutureMessages(boolean isRefresh, final boolean isLoadMore) {
        // Disable the touch event.
        mListView.setOnTouchListener(null);
        // On a tab switch or refresh, the list is rebound to the cached future messages, which may
        // still be null before the first fetch.
        if (!isLoadMore) {
            ProfileFutureMessagesAdapter futureAdapter = new ProfileFutureMessagesAdapter(
                    this, mFutureMessages, mImageLoader, mOptions);
            mListView.setAdapter(futureAdapter);
            displayFutureViews();
        }

        // A plain tab switch with a cached list shows that list without sending a request.
        if (isRefresh || isLoadMore || mFutureMessages == null) {
            mRefreshLayout.setRefreshing(true);
            int currentPage = 0;
            if (isLoadMore) {
                // The next page starts after the rows already held. Example: 20 cached messages
                // give (19 / 10) + 1 = 2, so the request uses offset 20 and limit 10.
                currentPage = (mFutureMessages.size() - 1) / MESSAGE_LIMIT + 1;
            }
            // Get all future messages of user
            BaseApi.getInstance(this).getOutGoingMessages(mUser.getId(), mUser.getToken(), "future",
                    currentPage * MESSAGE_LIMIT, MESSAGE_LIMIT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            List<MessageEntity> messages = new JsonParser().parseMessages(response);
                            // A page is appended in place, and completing a load-more only
                            // notifies the adapter. A full load replaces the list reference, and
                            // its completion binds a new adapter to the new list.
                            if (isLoadMore) {
                                mFutureMessages.addAll(messages);
                            } else {
                                mFutureMessages = messages;
                            }
                            finishGetFutureMessages(true, isLoadMore);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            finishGetFutureMessages(false, isLoadMore);
                        }
                    });
        }
    }

    /**
     * @param isSuccess - Whether get all future messages is successful.
     */
    private void finishGetFutureMessages(boolean isSuccess, boolean isLoadMore) {
        // Runs on both outcomes, so the refresh spinner always stops.
        mRefreshLayout.setRefreshing(false);
        if (isSuccess) {
            // Check the selected tab
            int checkedId = mTabGroup.getCheckedRadioButtonId();
            // A result that arrives after the user has moved to another tab is stored but not
            // bound, so it doesn't replace that tab's adapter.
            if (isLoadMore) {
                if (checkedId == R.id.profile_tab_future) {
                    ((ProfileFutureMessagesAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
                // Set the loading flag to false kind-of after a delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                    }
                }, 1000);
            } else if (checkedId == R.id.profile_tab_future) {
                ProfileFutureMessagesAdapter futureAdapter = new ProfileFutureMessagesAdapter(
                        this, mFutureMessages, mImageLoader, mOptions);
                mListView.setAdapter(futureAdapter);
            }

            // Another tab keeps its own list and views; the future tab shows this result when it
            // is chosen again.
            if (checkedId == R.id.profile_tab_future)
                displayFutureViews();
        } else if (isLoadMore) {
            // A failed page clears the flag at once so scrolling can retry. A failed full load
            // changes nothing and keeps the old list.
            isLoading = false;
        }
    }

    private void displayFutureViews() {
        // Before the first fetch the list is null, and these views are left untouched.
        if (mFutureMessages != null) {
            if (mFutureMessages.size() > 0) {
                mEmptyTxt.setVisibility(View.INVISIBLE);
                Utilities.setupNumberView(mNumOfFutureMessages, mFutureMessages.size());
                // The countdown targets the first message's queue date. The badge counts only the
                // messages held so far, that is, the pages fetched up to now.
                startRefreshTimer(mFutureMessages.get(0).getQueueDate());
            } else {
                // An empty result shows the empty text and hides the countdown row.
                mEmptyTxt.setVisibility(View.VISIBLE);
                mCountDownLayout.setVisibility(View.GONE);
            }
        }
    }

    private void openSentMessages(boolean isRefresh, final boolean isLoadMore) {
        // Disable the touch event.
        mListView.setOnTouchListener(null);
        if (!isLoadMore) {
            // The sent tab has no countdown or empty text, so both are cleared before the list is
            // bound.
            stopRefreshTimer();
            mEmptyTxt.setVisibility(View.INVISIBLE);
            MessagesAdapter sentAdapter = new MessagesAdapter(this, mSentMessages,
                    mImageLoader, mOptions, true, false);
            mListView.setAdapter(sentAdapter);
        }

        if (isRefresh || isLoadMore || mSentMessages == null) {
            mRefreshLayout.setRefreshing(true);

            int currentPage = 0;
            if (isLoadMore) {
                // Uses the same paging as the future tab. Example: 10 cached sent messages give (9
                // / 10) + 1 = 1, so the request uses offset 10.
                currentPage = (mSentMessages.size() - 1) / MESSAGE_LIMIT + 1;
            }
            // Get all sent messages of user
            BaseApi.getInstance(this).getOutGoingMessages(mUser.getId(), mUser.getToken(), "sent",
                    currentPage * MESSAGE_LIMIT, MESSAGE_LIMIT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            List<MessageEntity> messages = new JsonParser().parseMessages(response);
                            if (isLoadMore) {
                                mSentMessages.addAll(messages);
                            } else {
                                mSentMessages = messages;
                            }
                            finishGetSentMessages(true, isLoadMore);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            finishGetSentMessages(false, isLoadMore);
                        }
                    });
        }
    }

    /**
     * @param isSuccess - Whether get sent messages is successful or not.
     */
    private void finishGetSentMessages(boolean isSuccess, boolean isLoadMore) {
        mRefreshLayout.setRefreshing(false);
        if (isSuccess) {
            // Check the selected tab
            int checkedId = mTabGroup.getCheckedRadioButtonId();
            if (isLoadMore) {
                // As with future messages, a late result for another tab is stored without
                // rebinding the list.
                if (checkedId == R.id.profile_tab_sent) {
                    ((MessagesAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
                // Set the loading flag to false kind-of after a delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                    }
                }, 1000);
            } else if (checkedId == R.id.profile_tab_sent) {
                MessagesAdapter sentAdapter = new MessagesAdapter(this, mSentMessages,
                        mImageLoader, mOptions, true, false);
                mListView.setAdapter(sentAdapter);
            }
        } else if (isLoadMore) {
            isLoading = false;
        }
    }

    private void getFriends(boolean isRefresh) {
        // The friends tab has no countdown or empty text.
        stopRefreshTimer();
        mEmptyTxt.setVisibility(View.INVISIBLE);
        // Only this tab attaches swipe-dismiss.
        mListView.setOnTouchListener(mTouchListener);
        // The adapter is rebuilt on every visit, even when the cached list is reused. It is set to
        // report answered requests back to onResponse.
        FriendsAdapter friendsAdapter = new FriendsAdapter(this, mFriends, mImageLoader, mOptions);
        friendsAdapter.setOnResponseRequestListener(this);
        mListView.setAdapter(friendsAdapter);
        if (isRefresh || mFriends == null) {
            mRefreshLayout.setRefreshing(true);
            BaseApi.getInstance(this).getAllFriends(mUser.getId(), mUser.getToken(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The list and the request count are rebuilt from scratch. Every entry
                            // whose isFriend is false counts as a pending request.
                            mFriendRequestCount = 0;
                            mFriends = new ArrayList<>();
                            try {
                                JSONArray jArray = new JSONArray(response);
                                for (int i = 0; i < jArray.length(); i++) {
                                    UserEntity friend = new JsonParser().parseUserWithIdObject(jArray.getJSONObject(i));
                                    mFriends.add(friend);
                                    // Count friend request
                                    if (!friend.isFriend())
                                        mFriendRequestCount++;
                                }
                            } catch (JSONException e) {
                                // A parse error keeps the entries read so far and still reports
                                // success, so a partial list is shown.
                                LogUtil.e("parseUsers", e.getMessage());
                            }
                            finishGetFriends(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            finishGetFriends(false);
                        }
                    });
        }
    }

    /**
     * @param isSuccess - Whether get all friends is successful or not.
     */
    private void finishGetFriends(boolean isSuccess) {
        // A failed fetch only stops the spinner and leaves mFriends as it was. If the list was
        // null, the next visit fetches again.
        mRefreshLayout.setRefreshing(false);
        if (isSuccess) {
            if (mTabGroup.getCheckedRadioButtonId() == R.id.profile_tab_friends) {
                FriendsAdapter friendsAdapter = new FriendsAdapter(this, mFriends, mImageLoader, mOptions);
                friendsAdapter.setOnResponseRequestListener(this);
                mListView.setAdapter(friendsAdapter);
            }
            // The badge is updated even when another tab is now showing.
            Utilities.setupNumberView(mNumberOfRequestTxt, mFriendRequestCount);
        }
    }

    private void deleteFriend(String friendId) {
        // First, get saved data
        final String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        // Credentials come from stored preferences rather than from mUser, with empty strings when
        // nothing is stored.
        final String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
        // Delete a friend
        BaseApi.getInstance(this).deleteFriend(userId, tkn, friendId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The friend is already off the list, so the tab shown is fetched again.
                        Utilities.showAlertDialog(ProfileActivity.this, "", getString(R.string.dialog_try_again),
                                getString(R.string.ok), "", null, null, true);
                        // loadData refreshes whichever tab is checked at the moment the error
                        // arrives.
                        loadData(true, false);
                    }
                });
    }

    @Override
    public void onFinish() {
        // Called when the countdown ends. The first future message is treated as due and removed,
        // the badge and list update, and the countdown restarts for the new first message. Any
        // exception, such as an empty list or a different adapter on the list, is logged and
        // dropped.
        try {
            mFutureMessages.remove(0);
            Utilities.setupNumberView(mNumOfFutureMessages, mFutureMessages.size());
            ((ProfileFutureMessagesAdapter) mListView.getAdapter()).notifyDataSetChanged();
            if (mFutureMessages.size() > 0)
                startRefreshTimer(mFutureMessages.get(0).getQueueDate());
        } catch (Exception e) {
            LogUtil.e("Restart countdown", e.getMessage());
        }
    }

    /**
     * Uploads the profile photo off the main thread, with a loading dialog shown during the
     * upload.
     */
    private class UploadUserImage extends AsyncTask<Void, Void, Boolean> {

        Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = CustomLoadingDialog.show(ProfileActivity.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UploadApi uploadApi = new UploadApi();
            // Runs on a worker thread. Its Boolean result decides which alert onPostExecute shows.
            return uploadApi.doUploadImage(mUser.getId(), mUser.getToken());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(dialog);
            if (result) {
                String imageUrl = String.format(ApiConstants.URL_USER_IMAGE, mUser.getId());
                // The image URL stays the same after an upload, so both caches are cleared to make
                // the loader fetch the new photo instead of the cached one.
                mImageLoader.clearDiscCache();
                mImageLoader.clearMemoryCache();
                mUserImgProfile.displayImage(imageUrl, mImageLoader, mOptions);
                Utilities.showAlertDialog(ProfileActivity.this, "",
                        getString(R.string.dialog_upload_user_photo_success), getString(R.string.ok), "", null, null, true);
            } else {
                Utilities.showAlertDialog(ProfileActivity.this, "",
                        getString(R.string.dialog_upload_user_photo_fail), getString(R.string.ok), "", null, null, true);
            }
        }
    }
}
