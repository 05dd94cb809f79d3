/*
 * Shows another user's profile, chosen by the user ID in the launching intent, and lets the
 * signed-in viewer follow, favourite, befriend or answer a friend request from that user. On start
 * it sends two independent requests, one for the friendship status and one for the profile data,
 * and their replies may arrive in either order. A status of "not_friends" or "rejected" triggers a
 * third request to learn whether the viewer already follows the user before the buttons are drawn.
 * The follow and favourite buttons keep their state in their selected flag, mFriend holds the
 * latest profile data, and mDialog holds the loading dialog of the most recent request.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.UserImageWithTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mImageLoader and mOptions, used when drawing the profile image, are not declared here and so
 * come from BaseActivity or one of its ancestors.
 */
public class FriendProfileActivity extends BaseActivity {

	/**
	 * Starts as an entity holding only the ID from the intent, and is replaced by the parsed
	 * entity once the profile reply arrives.
	 */
	private UserEntity mFriend;
	/**
	 * Each action shows a new loading dialog and stores it here, so a completion handler dismisses
	 * whichever dialog was shown last.
	 */
	private Dialog mDialog;
	private TextView mFriendStatusTxt;
	private TextView mSendRequestBtn;
	private TextView mFollowBtn;
	private LinearLayout mRequestLayout;
	private TextView mConversationBtn;
	/**
	 * Selected means the profile is a favourite of the viewer; a click asks for the opposite
	 * state.
	 */
	private ImageView mFavBtn;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.friend_profile_fav_btn:
		    // An empty stored user ID is taken to mean nobody is signed in, so the viewer gets a
		    // log-in alert instead of a request.
		    String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
            if(userId.equals("")) {
                Utilities.showAlertDialog(FriendProfileActivity.this, "", getString(R.string.please_log_in), getString(R.string.ok), "", null, null, true);

            } else {
                // Sends the inverse of the current selected state, e.g. a selected (favourite)
                // button sends false.
                favUser(userId, !v.isSelected());
            }
			break;
		case R.id.friend_profile_send_request_btn:
			sendFriendRequest();
			break;
		case R.id.friend_profile_follow_btn:
			// The selected flag holds whether the viewer already follows this user, so it picks
			// which action to send.
			if (mFollowBtn.isSelected())
				followUser("unfollow");
			else
				followUser("follow");
			break;
		case R.id.friend_profile_accept_request_btn:
			responseRequest("accept");
			break;
		case R.id.friend_profile_deny_request_btn:
			responseRequest("reject");
			break;
		case R.id.friend_profile_followers:
			Intent followerIntent = new Intent(this, FindFriendsActivity.class);
			followerIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_ID, mFriend.getId());
			followerIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWERS, true);
			startActivity(followerIntent);
			break;
		case R.id.friend_profile_followings:
			Intent followingIntent = new Intent(this, FindFriendsActivity.class);
			followingIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_ID, mFriend.getId());
			followingIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWINGS, true);
			startActivity(followingIntent);
			break;
		// The friend list reuses the same screen as the follower list, with the followers flag set
		// to false and no followings flag.
		case R.id.friend_profile_friend_count:
			Intent friendIntent = new Intent(this, FindFriendsActivity.class);
			friendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_ID, mFriend.getId());
			friendIntent.putExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWERS, false);
			startActivity(friendIntent);
			break;
		case R.id.friend_profile_conversation:
			Intent conversationIntent = new Intent(this, ConversationActivity.class);
			conversationIntent.putExtra(Constants.INTENT_CONVERSATION_FRIEND_ID, mFriend.getId());
			startActivity(conversationIntent);
			break;
		case R.id.friend_profile_public_message:
			Intent discoverIntent = new Intent(this, DiscoverMessagesActivity.class);
			discoverIntent.putExtra(Constants.INTENT_FRIEND_USER_ID, mFriend.getId());
			startActivity(discoverIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both flags are set before delegating, so they are already in place when the base class
		// builds the menu.
		hideMenu = true;
		hideSetting = true;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		String friendId = getIntent().getStringExtra(Constants.INTENT_FRIEND_USER_ID);

		// With an empty ID nothing is bound and no request is sent, so the screen shows only its
		// layout.
		if (!friendId.equals("")) {
			mFriend = new UserEntity();
			mFriend.setId(friendId);

			mFavBtn = (ImageView) findViewById(R.id.friend_profile_fav_btn);
			mFollowBtn = (TextView) findViewById(R.id.friend_profile_follow_btn);
			mFriendStatusTxt = (TextView) findViewById(R.id.friend_profile_status);
			mConversationBtn = (TextView) findViewById(R.id.friend_profile_conversation);
			mSendRequestBtn = (TextView) findViewById(R.id.friend_profile_send_request_btn);
			mRequestLayout = (LinearLayout) findViewById(R.id.friend_profile_request_layout);

			TextView denyBtn = (TextView) findViewById(R.id.friend_profile_deny_request_btn);
			TextView acceptBtn = (TextView) findViewById(R.id.friend_profile_accept_request_btn);
			TextView publicMessagesBtn = (TextView) findViewById(R.id.friend_profile_public_message);

			// The send-request button gets its listener only in displayFriendStatus, and the three
			// count views get theirs in displayUserInformation, so none of them reacts before the
			// server replies.
			mFavBtn.setOnClickListener(this);
			denyBtn.setOnClickListener(this);
			acceptBtn.setOnClickListener(this);
			mFollowBtn.setOnClickListener(this);
			mConversationBtn.setOnClickListener(this);
			publicMessagesBtn.setOnClickListener(this);

			getFriendInfo();
		}
	}

	@Override
	protected int addLayoutView() {
		return R.layout.activity_friend_profile;
	}

	/**
	 * A null user means the profile request failed; the views keep their current content and only
	 * the loading dialog is closed.
	 */
	private void displayUserInformation(UserEntity user) {
		if (user != null) {
			TextView userBioTxt = (TextView) findViewById(R.id.friend_profile_user_bio);
			TextView locationTxt = (TextView) findViewById(R.id.friend_profile_location);
			TextView userNameTxt = (TextView) findViewById(R.id.friend_profile_user_name);
			TextView followersTxt = (TextView) findViewById(R.id.friend_profile_followers);
			TextView followingsTxt = (TextView) findViewById(R.id.friend_profile_followings);
			TextView friendCountTxt = (TextView) findViewById(R.id.friend_profile_friend_count);

			UserImageWithTextView profileImg = (UserImageWithTextView) findViewById(R.id.friend_profile_user_image);

			// The underline marks the three counts as tappable links to the user lists.
			friendCountTxt.setPaintFlags(friendCountTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			followersTxt.setPaintFlags(friendCountTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			followingsTxt.setPaintFlags(friendCountTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			userNameTxt.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

			// An empty bio hides the view completely, so it takes no space in the layout.
			if (!user.getBio().equals("")) {
				userBioTxt.setText(user.getBio());
				userBioTxt.setVisibility(View.VISIBLE);
				userBioTxt.setMovementMethod(new ScrollingMovementMethod());
			} else {
				userBioTxt.setVisibility(View.GONE);
			}

			mFavBtn.setVisibility(View.VISIBLE);
			if(user.isFav()) {
			    mFavBtn.setSelected(true);
			    mFavBtn.setImageResource(R.drawable.ic_action_fav);
			} else {
			    mFavBtn.setSelected(false);
			    mFavBtn.setImageResource(R.drawable.ic_action_unfav);
			}

			// A region of "Ontario" with country "Canada" gives "Ontario, Canada"; a null or empty
			// region leaves just the country.
			String location = user.getCountry();
			if (user.getRegion() != null && !user.getRegion().equals(""))
				location = String.format("%s, %s", user.getRegion(), user.getCountry());

			locationTxt.setText(location);

			// A zero count hides its view, so a user with 3 friends and no followers shows "3
			// friends" and nothing for followers.
			if (user.getFriendCount() > 0) {
				friendCountTxt.setVisibility(View.VISIBLE);
				friendCountTxt.setText(String.format("%s friends", user.getFriendCount()));
			} else {
				friendCountTxt.setVisibility(View.GONE);
			}

			if (user.getFollowerNumber() > 0) {
				followersTxt.setVisibility(View.VISIBLE);
				followersTxt.setText(String.format("%s followers", user.getFollowerNumber()));
			} else {
				followersTxt.setVisibility(View.GONE);
			}

			if (user.getFollowingNumber() > 0) {
				followingsTxt.setVisibility(View.VISIBLE);
				followingsTxt.setText(String.format("%s following", user.getFollowingNumber()));
			} else {
				followingsTxt.setVisibility(View.GONE);
			}

			// The first name is drawn as placeholder text, then the image is loaded from the
			// user-specific URL, which is also kept in the tag and passed to the click handler.
			Utilities.setProfileText(profileImg, user.getFirstName());
			profileImg.displayImage(String.format(ApiConstants.URL_USER_IMAGE, user.getId()), mImageLoader, mOptions);
			profileImg.setTag(String.format(ApiConstants.URL_USER_IMAGE, user.getId()));
			profileImg.setVisibility(View.VISIBLE);
			profileImg.setOnclick(this, (String) profileImg.getTag());

			followersTxt.setOnClickListener(this);
			followingsTxt.setOnClickListener(this);
			friendCountTxt.setOnClickListener(this);
		}
		// Runs for null and non-null input alike, so every call closes the current loading dialog.
		Utilities.dismissDialog(mDialog);
	}

	private void displayFollowButton() {
		if (mFollowBtn.isSelected()) {
			mFollowBtn.setText(getString(R.string.un_follow_user));
		} else {
			mFollowBtn.setText(getString(R.string.follow_user));
		}
	}

	/**
	 * The follow and send-request buttons are shown first, and the branches below hide them for
	 * every status except "not_friends" and "rejected". An unknown or empty status makes the
	 * status text visible with whatever text it already holds and hides both buttons.
	 */
	private void displayFriendStatus(String status) {
		mFollowBtn.setVisibility(View.VISIBLE);
		mConversationBtn.setVisibility(View.GONE);
		mSendRequestBtn.setVisibility(View.VISIBLE);

		displayFollowButton();

		if (status.equals("not_friends")) {
			mSendRequestBtn.setOnClickListener(this);
		} else {
			mFriendStatusTxt.setVisibility(View.VISIBLE);
			if (status.equals("rejected")) {
				mFriendStatusTxt.setText(getString(R.string.request_rejected));
				mSendRequestBtn.setOnClickListener(this);
			} else {
				mFollowBtn.setVisibility(View.GONE);
				mSendRequestBtn.setVisibility(View.GONE);
				if (status.equals("confirmed")) {
					mFriendStatusTxt.setText(getString(R.string.you_are_friend));
					mConversationBtn.setVisibility(View.VISIBLE);

				} else if (status.equals("pending")) {
					mFriendStatusTxt.setText(getString(R.string.request_padding));
				} else if (status.equals("need_confirmation")) {
					// Shows the accept and deny buttons, whose listeners were attached in
					// initComponents.
					mRequestLayout.setVisibility(View.VISIBLE);
					mFriendStatusTxt.setText(getString(R.string.need_confirm_request));
				}
			}
		}
	}

	private void getFriendInfo() {
		mDialog = CustomLoadingDialog.show(this);
		final String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		final String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");

		// If this request fails, no status is drawn and the buttons stay as the layout defines
		// them.
		BaseApi.getInstance(this).checkFriendStatus(userId, tkn, mFriend.getId(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String status = "";
				try {
					JSONObject json = new JSONObject(response);
					// optString returns an empty string for a missing key, and a malformed reply
					// also leaves the status empty.
					status = json.optString("result");
				} catch (JSONException e) {
				}
				// Follow state matters only for these two statuses, as every other status hides
				// the follow button.
				if (status.equals("not_friends") || status.equals("rejected")) {
					isFollowingUser(userId, tkn, mFriend.getId(), status);
				} else {
					displayFriendStatus(status);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

		});

		BaseApi.getInstance(this).getUserInformation(userId, mFriend.getId(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONArray jArray = new JSONArray(response);
					JsonParser parser = new JsonParser();

					// Only the first element of the returned array is used; an empty array throws
					// and is handled as a failure.
					mFriend = parser.parseUserWithIdObject(jArray.getJSONObject(0));
					displayUserInformation(mFriend);
				} catch (JSONException e) {
					displayUserInformation(null);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				displayUserInformation(null);
			}
		});
	}

	/**
	 * A "confirmed" reply shows the friend text; a rejection or a failure, passed as an empty
	 * string, hides the status text.
	 */
	private void finishResponseRequest(String result) {
		Utilities.dismissDialog(mDialog);
		if (result.equals("confirmed")) {
			mFollowBtn.setVisibility(View.GONE);
			mFriendStatusTxt.setVisibility(View.VISIBLE);
			mFriendStatusTxt.setText(getString(R.string.you_are_friend));
		} else {
			mFriendStatusTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the reply to a follow or unfollow. A failure, given as an empty result, leaves the
	 * button and the follower count as they were.
	 */
	private void finishFollowUser(String result) {
		// Any other non-empty result counts as an unfollow, e.g. 10 followers become 11 after
		// "now_following" and 9 after any other reply. Only the stored count changes here; the
		// followers text shows it the next time displayUserInformation runs, e.g. after a
		// favourite toggle.
		if (result.equals("now_following")) {
			mFollowBtn.setSelected(true);
			mFollowBtn.setText(getString(R.string.un_follow_user));
			mFriend.setFollowerNumber(mFriend.getFollowerNumber() + 1);
		} else if (!result.equals("")) {
			mFollowBtn.setSelected(false);
			mFollowBtn.setText(getString(R.string.follow_user));
			mFriend.setFollowerNumber(mFriend.getFollowerNumber() - 1);
		}

		displayFollowButton();
		Utilities.dismissDialog(mDialog);
	}

	/**
	 * The status is passed through unchanged so the buttons are drawn once the follow state is
	 * known.
	 */
	private void isFollowingUser(final String userId, String tkn, String followUserId, final String status) {
		BaseApi.getInstance(this).isFollowingUser(userId, tkn, followUserId, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String result = json.getString("result");
					// Any result other than "following" leaves the button in its current state,
					// while a malformed reply clears it.
					if (result.equals("following"))
						mFollowBtn.setSelected(true);

				} catch (JSONException e) {
					mFollowBtn.setSelected(false);
				}
				displayFriendStatus(status);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The follow button keeps its unselected state; the status is still drawn.
				displayFriendStatus(status);
			}
		});

	}

	private void sendFriendRequest() {
		mDialog = CustomLoadingDialog.show(this);
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		// Any successful reply counts as a sent request; its body is not read.
		BaseApi.getInstance(this).sendFriendRequest(userId, tkn, mFriend.getId(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Hides both buttons so the same request cannot be sent twice from this screen.
				mFollowBtn.setVisibility(View.GONE);
				mSendRequestBtn.setVisibility(View.GONE);
				mFriendStatusTxt.setVisibility(View.VISIBLE);
				mFriendStatusTxt.setText(getString(R.string.request_sent));
				Utilities.showAlertDialog(FriendProfileActivity.this, "", getString(R.string.friend_request_sent), getString(R.string.ok), "", null, null, true);
				Utilities.dismissDialog(mDialog);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the buttons stay as they were, so the viewer can try again.
				Utilities.dismissDialog(mDialog);
			}

		});
	}

	/**
	 * The type is sent as given, "accept" or "reject" from the click handler.
	 */
	private void responseRequest(String type) {
		mDialog = CustomLoadingDialog.show(this);
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		BaseApi.getInstance(this).responseFriendRequest(userId, tkn, mFriend.getId(), type, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// Hidden before parsing, so even a malformed reply removes the accept and deny
					// buttons; a network error leaves them visible for another try.
					mRequestLayout.setVisibility(View.GONE);
					JSONObject json = new JSONObject(response);
					String result = json.optString("result");
					finishResponseRequest(result);
				} catch (JSONException e) {
					finishResponseRequest("");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				finishResponseRequest("");
			}

		});
	}

	private void followUser(String action) {
		mDialog = CustomLoadingDialog.show(this);
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		// followUser can throw while building the request, and that is treated like a failed
		// reply.
		try {
			BaseApi.getInstance(this).followUser(userId, tkn, action, mFriend.getId(), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					finishFollowUser(response.optString("result"));
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					finishFollowUser("");
				}

			});
		} catch (JSONException e) {
			finishFollowUser("");
		}

	}

	private void favUser(String userId, boolean isFav) {
		mDialog = CustomLoadingDialog.show(this);
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		try {
			new BaseApi(this).favoriteUser(userId, tkn, mFriend.getId(), String.valueOf(isFav), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// The response key is Constants.FAV in lower case; a missing key reads as
					// false, so the profile then shows as not a favourite.
					boolean isFav = response.optBoolean(Constants.FAV.toLowerCase());
					mFriend.setIsFav(isFav);
					// Redraws the whole profile, which also sets the favourite icon and closes the
					// loading dialog.
					displayUserInformation(mFriend);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure only the dialog is closed, and the favourite icon keeps its
					// previous state.
					displayUserInformation(null);
				}

			});
		} catch (JSONException e) {
			displayUserInformation(null);
		}

	}
}
