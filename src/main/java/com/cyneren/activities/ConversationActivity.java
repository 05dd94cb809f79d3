/*
 * Shows the messages between the signed-in user and one friend, whose id arrives in the launching
 * intent, in pages of MESSAGE_LIMIT. The first load runs behind a loading dialog. Pull-to-refresh
 * reloads from the start, and scrolling down near the end fetches the next page and appends it to
 * mConversation, the list the adapter shares. isLoading blocks a second page request until the
 * current one finishes.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.MessagesAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import java.util.List;

public class ConversationActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	private ListView mListView;
	private SwipeRefreshLayout mRefreshLayout;
	private Dialog mDialog;

	private String mFriendId;
	private List<MessageEntity> mConversation;
	/**
	 * True while a load-more request runs; set in onScroll and cleared in finishGetConversation.
	 */
	private boolean isLoading;
	/**
	 * First visible position at the previous scroll callback, used to tell downward from upward
	 * scrolling.
	 */
	private int mLastFirstVisibleItem;

	private final int MESSAGE_LIMIT = 30;

	@Override
	protected int addLayoutView() {
		return R.layout.activity_message_conversation;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		mFriendId = getIntent().getStringExtra(Constants.INTENT_CONVERSATION_FRIEND_ID);

		mListView = (ListView) findViewById(R.id.conversation_messages_list);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.conversation_refresh_layout);
		mListView.setOnScrollListener(this);

		mRefreshLayout.setOnRefreshListener(this);

		mDialog = CustomLoadingDialog.show(this);
		getConversation(false, false);
	}

	@Override
	public void onRefresh() {
		getConversation(true, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount != 0) {
			if (isLoading) {
				return;
			}

			// Only a list taller than the screen can page, and callbacks where the first visible
			// row hasn't moved are skipped.
			if (totalItemCount > visibleItemCount) {
				if (mLastFirstVisibleItem == firstVisibleItem) {
					return;
				}

				boolean scrollingUp = mLastFirstVisibleItem > firstVisibleItem;
				mLastFirstVisibleItem = firstVisibleItem;
				if (scrollingUp) {
					return;
				}

				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Example: 30 rows with first 20 and 8 visible gives 28, which meets 30 - 2, so
				// the next page loads once two rows remain below.
				if (lastInScreen >= totalItemCount - 2) {
					isLoading = true;
					getConversation(false, true);
				}
			}
		}
	}

	private void getConversation(boolean isRefresh, final boolean isLoadMore) {
		mRefreshLayout.setRefreshing(true);
		// A plain load with data already held goes no further, so only refresh and load-more reach
		// the server.
		if (!isRefresh && !isLoadMore && mConversation != null) {
			return;
		}

		String userId = CustomPreferences.getPreferences(
				Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(
				Constants.PREF_USER_TOKEN, "");

		int currentPage = 0;
		if (isLoadMore) {
			// Page index from the rows held: 30 rows give 29/30 + 1 = 1, so skip is 30; 60 rows
			// give 59/30 + 1 = 2, so skip is 60.
			currentPage = (mConversation.size() - 1) / MESSAGE_LIMIT + 1;
		}

		int skip = currentPage * MESSAGE_LIMIT;
		int limit = MESSAGE_LIMIT;

		BaseApi.getInstance(this).getConversation(userId, tkn, mFriendId,
				skip, limit, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<MessageEntity> messages = new JsonParser()
								.parseMessages(response);
						if (isLoadMore) {
							// Appends to the same list the adapter holds, so notifyDataSetChanged
							// in finishGetConversation is enough to show the new rows.
							mConversation.addAll(messages);
						} else {
							mConversation = messages;
						}
						finishGetConversation(true, isLoadMore);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						finishGetConversation(false, isLoadMore);
					}
				});
	}

	private void finishGetConversation(boolean isSuccess, boolean isLoadMore) {
		// The loading dialog closes on success and failure alike. A failed load leaves the list as
		// it was, and a failed load-more lets the next scroll try that page again.
		mRefreshLayout.setRefreshing(false);
		Utilities.dismissDialog(mDialog);
		if (isSuccess) {
			if (isLoadMore) {
				MessagesAdapter messagesAdapter = (MessagesAdapter) mListView
						.getAdapter();
				messagesAdapter.notifyDataSetChanged();
				isLoading = false;
			} else {
				// A first load or a refresh builds a new adapter over the replaced list.
				MessagesAdapter messagesAdapter = new MessagesAdapter(this,
						mConversation, mImageLoader, mOptions, false, true);
				mListView.setAdapter(messagesAdapter);
			}
		} else if (isLoadMore) {
			isLoading = false;
		}
	}

}
