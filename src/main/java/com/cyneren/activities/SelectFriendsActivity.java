/*
 * Lets the user choose who receives a message that was composed earlier, then hands that message
 * to ComposeMessageCommonCode. initComponents reads the compose values from the intent, wires the
 * views and shows a loading dialog. getFriends then loads confirmed friends and chains into
 * getRecentFav, which calls setHeaderList to build the adapters and close the dialog. The recent
 * and favourite header lists hold the same UserEntity objects as mFriends, so a selection made in
 * any list shows in the others once their adapters are refreshed. sendMessage gathers the chosen
 * recipients into one comma-separated string.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.devsmart.android.ui.HorizontalListView;
import com.cyneren.R;
import com.cyneren.adapters.SelectFriendsAdapter;
import com.cyneren.adapters.SelectFriendsHeaderAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.ComposeMessageCommonCode;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.SelectFriendHeaderItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFriendsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener,
		SearchView.OnCloseListener {

	private ListView mListView;
	private HorizontalListView mFavLv, mRecentLv;
	private EditText mUseEmailEdt;
	private SearchView mSearchView;
	private CheckBox mUseEmailCb;
	private SelectFriendHeaderItemView mBtnMe, mBtnAll, mBtnFollowers;

	private SelectFriendsAdapter mAdapterFriend;
	private SelectFriendsHeaderAdapter mAdapterFav, mAdapterRecent;

	/**
	 * mFriends owns the UserEntity objects. mRecents and mFavs only hold references to entries of
	 * mFriends, so isSelected is shared across all three lists.
	 */
	private List<UserEntity> mFriends, mRecents, mFavs;
	/**
	 * Compose values taken from the intent and passed unchanged to ComposeMessageCommonCode when
	 * sending.
	 */
	private String mMedia, mTeaser, mMessage, mQueueDate, mMediaPath;

	/**
	 * Added as a recipient token in place of a user id when the Followers option is checked.
	 */
	public static String FOLLOWERS_ID = "Followers";
	public static String ALL_FRIENDS_ID = "all_friends";

	/**
	 * Loading dialog opened by getFriends and dismissed in setHeaderList, which every success and
	 * error path of the request chain reaches.
	 */
	private Dialog mDialog;

	@Override
	protected int addLayoutView() {
		return R.layout.activity_select_friends;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		mMedia = getIntent().getStringExtra(Constants.INTENT_COMPOSE_MEDIA);
		mTeaser = getIntent().getStringExtra(Constants.INTENT_COMPOSE_TEASER);
		mMessage = getIntent().getStringExtra(Constants.INTENT_COMPOSE_MESSAGE);
		mQueueDate = getIntent().getStringExtra(Constants.INTENT_COMPOSE_QUEUE_DATE);
		mMediaPath = getIntent().getStringExtra(Constants.INTENT_ATTACHED_MEDIA_PATH);

		mListView = (ListView) findViewById(R.id.select_friends_list_view);
		mUseEmailEdt = (EditText) findViewById(R.id.select_friends_use_mail_edt);
		mSearchView = (SearchView) findViewById(R.id.select_friends_search_view);
		mUseEmailCb = (CheckBox) findViewById(R.id.select_friends_user_email_select_btn);

		// Style the search view's internal text field
		int searchTxtId = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		// The search view's inner text field has no public accessor, so its framework id is
		// resolved by name at runtime.
		final TextView textView = (TextView) mSearchView
				.findViewById(searchTxtId);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setHintTextColor(getResources().getColor(
				R.color.search_view_hint));
		Utilities.setRobotoFont(this, Typeface.NORMAL, textView);

		// Expanding the search view and then clearing focus leaves the field open but without
		// input focus.
		mSearchView.setIconified(false);
		mSearchView.onActionViewExpanded();
		mSearchView.clearFocus();
		mSearchView.setOnCloseListener(this);
		mListView.setOnItemClickListener(this);
		mSearchView.setOnQueryTextListener(this);

		View headerView = LayoutInflater.from(this).inflate(
				R.layout.layout_select_friends_header, null, false);
		// The header becomes list position 0, so friend rows start at position 1.
		mListView.addHeaderView(headerView);

		// header_list_2 holds favourites and header_list_1 holds recents. onItemClick relies on
		// this mapping to choose which header adapter to refresh.
		mFavLv = (HorizontalListView) headerView
				.findViewById(R.id.header_list_2);
		mRecentLv = (HorizontalListView) headerView
				.findViewById(R.id.header_list_1);

		mBtnMe = (SelectFriendHeaderItemView) findViewById(R.id.select_friends_header_me);
		mBtnAll = (SelectFriendHeaderItemView) findViewById(R.id.select_friends_header_all);
		mBtnFollowers = (SelectFriendHeaderItemView) findViewById(R.id.select_friends_header_followers);
		// btnFake has no case in onClick, so a click on it only reaches super.onClick.
		final SelectFriendHeaderItemView btnFake = (SelectFriendHeaderItemView) findViewById(R.id.select_friends_header_fake);

		mBtnMe.setOnClickListener(this);
		btnFake.setOnClickListener(this);
		mBtnAll.setOnClickListener(this);
		// One listener serves the friend list and both header lists. onItemClick tells them apart
		// by the parent's id.
		mFavLv.setOnItemClickListener(this);
		mBtnFollowers.setOnClickListener(this);
		mRecentLv.setOnItemClickListener(this);

		// Created empty before the fetch because getRecentFav appends matches to them.
		mFavs = new ArrayList<UserEntity>();
		mRecents = new ArrayList<UserEntity>();

		getFriends();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.select_friends_header_all:
			// Toggling All marks every friend through the adapter. The header adapters are
			// refreshed because they show the same entities.
			mBtnAll.setChecked(!mBtnAll.isChecked());
			mAdapterFriend.doSelectAll(mBtnAll.isChecked());
			if (mAdapterRecent != null)
				mAdapterRecent.notifyDataSetChanged();
			if (mAdapterFav != null)
				mAdapterFav.notifyDataSetChanged();
			break;

		case R.id.select_friends_header_me:
			// Me and Followers only keep their checked state here; sendMessage reads it.
			mBtnMe.setChecked(!mBtnMe.isChecked());
			break;

		case R.id.select_friends_header_followers:
			mBtnFollowers.setChecked(!mBtnFollowers.isChecked());
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hideMenu = true;
		hideSetting = true;

		getMenuInflater().inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.action_setting).setVisible(false);
		menu.findItem(R.id.action_send).setVisible(true);
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.action_send).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			// The search action toggles the search view. Hiding it also clears the query. Showing
			// it returns true without calling super.
			if (mSearchView.getVisibility() == View.VISIBLE) {
				mSearchView.setQuery("", false);
				mSearchView.setVisibility(View.GONE);
			} else {
				mSearchView.setVisibility(View.VISIBLE);
				return true;
			}
			break;
		case R.id.action_send:
			sendMessage();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recipients are added in a fixed order: selected friends, the user's own id, the Followers
	 * token, then the email. For example, with friends 12 and 40 selected, Me checked with id 7
	 * and Followers checked, the result is "12,40,7,Followers".
	 */
	private void sendMessage() {
		ArrayList<String> recipientIds = new ArrayList<String>();
		// mFriends stays null until the friends request has completed.
		if (mFriends != null)
			for (UserEntity userEntity : mFriends) {
				if (userEntity.isSelected())
					recipientIds.add(userEntity.getId());
			}
		if (mBtnMe.isChecked()) {
			String userId = CustomPreferences.getPreferences(
					Constants.PREF_USER_ID, "");
			recipientIds.add(userId);
		}

		if (mBtnFollowers.isChecked())
			recipientIds.add(FOLLOWERS_ID);

		// A blank or invalid email shows an alert and cancels the whole send, even when other
		// recipients are selected.
		if (mUseEmailCb.isChecked()) {
			String friendEmail = mUseEmailEdt.getText().toString().trim();
			if (friendEmail.equals("")) {
				Utilities.showAlertDialog(this, "",
						getString(R.string.please_input_friend_email),
						getString(R.string.ok), "", null, null, true);
				return;
			}
			else if (!Utilities.isValidEmail(friendEmail)) {
				Utilities.showAlertDialog(this, "",
						getString(R.string.dialog_email_invalid_message),
						getString(R.string.ok), "", null, null, true);
				return;
			}

			recipientIds.add(friendEmail);
		}

		String recipientStr = TextUtils.join(",", recipientIds);

		// An empty joined string means nothing was chosen, so an alert is shown instead of
		// composing.
		if (recipientStr.equals("")) {
			Utilities.showAlertDialog(this, "",
					getString(R.string.please_select_your_friends),
					getString(R.string.ok), "", null, null, true);
			return;
		} else {
			ComposeMessageCommonCode commonCode = new ComposeMessageCommonCode(
					this, mMessage, mTeaser, mMedia, mQueueDate, mMediaPath);
			commonCode.composeMessage(recipientStr);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserEntity userEntity = null;
		switch (parent.getId()) {
		case R.id.select_friends_list_view:
			// getItemAtPosition is used rather than the adapter directly because it accounts for
			// the header view at position 0.
			userEntity = (UserEntity) mListView.getItemAtPosition(position);
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.invite_friends_select_cb);
			// The row's checkbox is flipped, and its new state is copied into the entity so
			// sendMessage sees it.
			checkBox.setChecked(!checkBox.isChecked());
			userEntity.setSelected(checkBox.isChecked());
			if (mAdapterRecent != null)
				mAdapterRecent.notifyDataSetChanged();
			if (mAdapterFav != null)
				mAdapterFav.notifyDataSetChanged();
			break;

		default:
			// The header lists have no header view, so the position indexes their adapters
			// directly.
			userEntity = (UserEntity) parent.getAdapter().getItem(position);
			SelectFriendHeaderItemView headerItem = (SelectFriendHeaderItemView) view;
			headerItem.setChecked(!headerItem.isChecked());
			userEntity.setSelected(headerItem.isChecked());
			// Refresh the other header list, which may show the same friend
			if (parent.getId() == R.id.header_list_2)
				mAdapterRecent.notifyDataSetChanged();
			else
				mAdapterFav.notifyDataSetChanged();
			// The main list is refreshed because the same friend may appear there too.
			mAdapterFriend.notifyDataSetChanged();
			break;
		}

		// Deselecting any friend unchecks All so it no longer claims every friend is selected.
		// Selecting a friend leaves All unchanged.
		if (!userEntity.isSelected() && mBtnAll.isChecked())
			mBtnAll.setChecked(false);
	}

	@Override
	public boolean onClose() {
		// Filtering with an empty string restores the full friend list. Returning false keeps the
		// search view's default close behaviour.
		final SelectFriendsAdapter adapter = mAdapterFriend;
		if (adapter != null)
			adapter.getFilter().filter("");
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the search view's default handling. Filtering already
		// happens on every text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		mAdapterFriend.getFilter().filter(newText);
		return false;
	}

	/**
	 * Both the success and error callbacks continue to getRecentFav, so the chain always reaches
	 * setHeaderList. On error, mFriends is set to an empty list so the matching loops there can
	 * run.
	 */
	private void getFriends() {
		mDialog = CustomLoadingDialog.show(this);
		String userId = CustomPreferences.getPreferences(
				Constants.PREF_USER_ID, "");
		String token = CustomPreferences.getPreferences(
				Constants.PREF_USER_TOKEN, "");
		BaseApi.getInstance(this).getFriendsByStatus(userId, token,
				"confirmed", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						mFriends = new JsonParser().parseUsers(response);
						getRecentFav();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// No friends to match recents and favourites against.
						mFriends = new ArrayList<UserEntity>();
						getRecentFav();
					}
				});
	}

	/**
	 * The adapters are created only here, after all three lists are filled. Until then,
	 * mAdapterFriend, mAdapterFav and mAdapterRecent are null.
	 */
	private void setHeaderList() {
		mAdapterFriend = new SelectFriendsAdapter(this, mFriends, mImageLoader,
				mOptions);
		mListView.setAdapter(mAdapterFriend);

		mAdapterFav = new SelectFriendsHeaderAdapter(this, mFavs, mImageLoader,
				mOptions);
		mFavLv.setAdapter(mAdapterFav);

		mAdapterRecent = new SelectFriendsHeaderAdapter(this, mRecents,
				mImageLoader, mOptions);
		mRecentLv.setAdapter(mAdapterRecent);
		
		Utilities.dismissDialog(mDialog);
	}

	/**
	 * The response is a JSON object with recent and favourite user arrays, keyed by the lowercased
	 * Constants.RECENT and Constants.FAV.
	 */
	private void getRecentFav() {
		String userId = CustomPreferences.getPreferences(
				Constants.PREF_USER_ID, "");
		String token = CustomPreferences.getPreferences(
				Constants.PREF_USER_TOKEN, "");
		BaseApi.getInstance(this).getRecentFav(userId, token,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject recentFav;
						try {
							recentFav = new JSONObject(response);
							List<UserEntity> parsedUsers = new JsonParser()
									.parseUsers(recentFav.optJSONArray(
											Constants.RECENT.toLowerCase())
											.toString());
							// Each parsed id is matched against mFriends, and the friend object
							// itself is added rather than the parsed copy, so selection stays
							// shared. Ids that are not friends are dropped. For example, recent
							// ids 5 and 9 with only 9 among the friends leave mRecents holding
							// friend 9. The break stops at the first match.
							for (UserEntity parsedUser : parsedUsers) {
								for (UserEntity friend : mFriends) {
									if (parsedUser.getId().equals(friend.getId())) {
										mRecents.add(friend);
										break;
									}
								}
							}

							parsedUsers = new JsonParser().parseUsers(recentFav
									.optJSONArray(Constants.FAV.toLowerCase())
									.toString());
							for (UserEntity parsedUser : parsedUsers) {
								for (UserEntity friend : mFriends) {
									if (parsedUser.getId().equals(friend.getId())) {
										mFavs.add(friend);
										break;
									}
								}
							}
							setHeaderList();
						} catch (JSONException e) {
							// A JSON failure still builds the adapters with whatever recents and
							// favourites were matched before the error.
							setHeaderList();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// When the request fails, the friend list is still shown, with empty
						// header lists.
						setHeaderList();
					}
				});
	}
}
