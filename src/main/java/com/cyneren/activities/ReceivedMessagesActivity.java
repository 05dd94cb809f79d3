/*
 * Shows the user's incoming messages in one ListView, with a radio group switching between
 * received messages and future (queued) ones. Each tab keeps its own cached list, filled page by
 * page from BaseApi and parsed by JsonParser. A tab change, a pull-to-refresh and scrolling near
 * the end all go through loadData, which picks the loader for the checked tab. A request is sent
 * only when refreshing, paging, or when that tab's list is still null. On the future tab, a
 * countdown runs to the first queued entry; when it ends, that entry is dropped and the user is
 * offered the received tab.
 */
package com.cyneren.activities;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.cyneren.R;
import com.cyneren.adapters.MessagesAdapter;
import com.cyneren.adapters.ReceivedFutureMessagesAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.flipviews.FlipCountDownView;

import java.util.List;

public class ReceivedMessagesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		FlipCountDownView.OnCountDownFinishListener {

	/**
	 * Rebuilt on every non-paged call for the received tab, so it may wrap a null list until the
	 * first load succeeds.
	 */
	private MessagesAdapter mReceivedMessagesAdapter;
	private ListView mListView;
	private RadioGroup mTabGroup;
	private TextView mNoMessageTxt;
	private SwipeRefreshLayout mRefreshLayout;
	private TextView mNumOfFutureMessages;
	private LinearLayout mCountDownLayout;
	private FlipCountDownView mCountDownView;
	private ReceivedFutureMessagesAdapter mFutureMessagesAdapter;
	/**
	 * Null until the first successful received load, and that null is what makes
	 * openReceivedMessages fetch. Page loads append to this same list.
	 */
	private List<MessageEntity> mReceivedMessages;
	/**
	 * Same role for the future tab; its first entry drives the countdown and is removed when the
	 * countdown finishes.
	 */
	private List<MessageEntity> mFutureMessages;

	/**
	 * When set by the starting intent, back opens HomeActivity in a fresh task instead of
	 * finishing this screen.
	 */
	private boolean isCatchBackPress;
	
	/**
	 * Only onScroll sets it; tab switches and refreshes leave it untouched.
	 */
	private boolean isLoading;
	/**
	 * Page size, used both as the request limit and as the step between offsets.
	 */
	private final int MESSAGE_LIMIT = 10;
	/**
	 * First visible position from the previous onScroll call, compared with the new one to find
	 * the scroll direction.
	 */
	private int mLastFirstVisibleItem;
	
	@Override
	protected int addLayoutView() {
		return R.layout.activity_received_messages;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		
		isCatchBackPress = getIntent().getBooleanExtra(Constants.INTENT_CATCH_BACK_PRESS, false);
		
		mListView = (ListView) findViewById(R.id.received_messages_list);
		mTabGroup = (RadioGroup) findViewById(R.id.received_tabs_layout);
		mNoMessageTxt = (TextView) findViewById(R.id.received_no_message);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.received_refresh_layout);
		mNumOfFutureMessages = (TextView) findViewById(R.id.received_number_of_request);
		ImageView markAllReadBtn = (ImageView) findViewById(R.id.received_mark_all_read);
		mCountDownLayout = (LinearLayout) findViewById(R.id.received_countdown_layout);
		mCountDownView = (FlipCountDownView) findViewById(R.id.received_countdown_view);
		
		mListView.setOnScrollListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		markAllReadBtn.setOnClickListener(this);
		mCountDownView.setOnFinishListener(this);
		
		// The future tab is checked before the listener is attached, so this check starts no load
		// of its own. The delayed load below then fetches whichever tab is checked.
		boolean isOpenFuture = getIntent().getBooleanExtra(Constants.INTENT_IS_OPEN_FUTURE_MESSAGE, false);
		if (isOpenFuture) {
			mTabGroup.check(R.id.received_tab_future);
		}
		mTabGroup.setOnCheckedChangeListener(this);
		
		// Runs on a main-thread Handler after 500 ms. Both lists are still null, so the chosen tab
		// fetches.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadData(false, false);				
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, which restarts the countdown through displayFutureViews while the
		// future tab is shown.
		stopRefreshTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTabGroup.getCheckedRadioButtonId() == R.id.received_tab_future) {
			displayFutureViews();
		}
		// If the cast or the call throws, for example before any adapter is set, the error is only
		// logged.
		try {
			MessagesAdapter adapter = (MessagesAdapter) mListView.getAdapter();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e("Resume", "Notice data set changed");
		}		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.received_mark_all_read:
				// The dialog has no button listeners and only informs. Local entries are marked
				// read at once, and the server result is not checked, so the flags stay set either
				// way.
				Utilities.showAlertDialog(this, "", getString(R.string.mark_all_as_read), getString(R.string.ok), "", null, null, true);
				if (mReceivedMessages != null) {
					for (MessageEntity message : mReceivedMessages) {
						message.setRead(true);
					}
				}
				// Only the received tab's adapter shows these entries; the future tab uses a
				// different adapter, and none is set before the first load.
				if (mTabGroup.getCheckedRadioButtonId() == R.id.received_tab_received && mListView.getAdapter() != null) {
					((MessagesAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}
				markAllRead();				
				break;
		default:
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		// While a page load is running, the spinner is hidden and no refresh is started.
		if (isLoading) {
			mRefreshLayout.setRefreshing(false);
			return;
		}
		loadData(true, false);
	}	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each loader shows the empty-state text again when its list turns out empty.
		mNoMessageTxt.setVisibility(View.GONE);
		loadData(false, false);
	}
	
	private void loadData(boolean isRefresh, boolean isLoadMore) {
		// Any id other than the future tab, including none checked, leads to the received list.
		int selectedTab = mTabGroup.getCheckedRadioButtonId();
		switch (selectedTab) {
		case R.id.received_tab_future:
			openFutureMessages(isRefresh, isLoadMore);
			break;
		default:
			openReceivedMessages(isRefresh, isLoadMore);
			break;
		}
	}
	
	private void stopRefreshTimer() {
		mCountDownLayout.setVisibility(View.GONE);
		mCountDownView.stopRefreshTimer();
	}
	
	private void openReceivedMessages(boolean isRefresh, boolean isLoadMore) {
		// Rebuilding the adapter over the cached list shows earlier data at once when switching
		// back. The countdown belongs to the future tab, so it is stopped here.
		if (!isLoadMore) {
			stopRefreshTimer();
			mReceivedMessagesAdapter = new MessagesAdapter(this, mReceivedMessages, mImageLoader,
					mOptions, false, false);
			mListView.setAdapter(mReceivedMessagesAdapter);
		}
		if (isRefresh || isLoadMore || mReceivedMessages == null) {			
			mRefreshLayout.setRefreshing(true);
			String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
			String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
			int currentPage = 0;
			if (isLoadMore) {
				// Next page index from the rows already held: with 10 rows, (10-1)/10+1 = 1,
				// giving offset 10; with 20 rows, 19/10+1 = 2, giving offset 20.
				currentPage = (mReceivedMessages.size() - 1)/ MESSAGE_LIMIT + 1;
			}
			
			BaseApi.getInstance(this).getInComingMessages(userId, tkn, "received", currentPage * MESSAGE_LIMIT, MESSAGE_LIMIT, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					List<MessageEntity> messages = new JsonParser().parseMessages(response);
					if (isLoadMore) {
						// Appending keeps the list object the adapter holds, so a notify is enough
						// to show the new rows.
						mReceivedMessages.addAll(messages);
					} else {
						mReceivedMessages = messages;
					}					
					finishLoadReceivedMessages(true, isLoadMore);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					finishLoadReceivedMessages(false, isLoadMore);
				}
			});
		}	
	}
	
	private void finishLoadReceivedMessages(boolean isSuccess, boolean isLoadMore) {
		// The spinner stops whatever the outcome.
		mRefreshLayout.setRefreshing(false);
		if (isSuccess) {
			if (isLoadMore) {
				mReceivedMessagesAdapter.notifyDataSetChanged();
				// Keeping isLoading set for one more second stops the scroll callbacks raised
				// while the new rows lay out from starting another page at once.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						isLoading = false;
					}
				}, 1000);
			} else if (mTabGroup.getCheckedRadioButtonId() != R.id.received_tab_future) {
				// mReceivedMessages now refers to the list just parsed, so a new adapter is built
				// over it instead of notifying the old one. Had the user moved to the future tab
				// meanwhile, the list waits until the received tab is chosen again.
				mReceivedMessagesAdapter = new MessagesAdapter(this, mReceivedMessages, mImageLoader, mOptions, false, false);
				mListView.setAdapter(mReceivedMessagesAdapter);				
				if (mReceivedMessages.size() > 0) {
					mNoMessageTxt.setVisibility(View.GONE);
				} else {
					mNoMessageTxt.setVisibility(View.VISIBLE);
				}
			}			
		} else if (isLoadMore) {
			isLoading = false;
		}
	}
	
	private void openFutureMessages(boolean isRefresh, boolean isLoadMore) {
		// Same rebuild as the received tab. displayFutureViews also restarts the countdown from
		// the cached list.
		if (!isLoadMore) {
			mFutureMessagesAdapter = new ReceivedFutureMessagesAdapter(this, mFutureMessages, mImageLoader, mOptions);
			mListView.setAdapter(mFutureMessagesAdapter);
			displayFutureViews();
		}
		if (isLoadMore || isRefresh || mFutureMessages == null) {
			mRefreshLayout.setRefreshing(true);
			String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
			String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
			
			int currentPage = 0;
			// A null list here falls back to page 0 instead of computing an offset.
			if (isLoadMore && mFutureMessages != null) {
				currentPage = (mFutureMessages.size() - 1)/ MESSAGE_LIMIT + 1;
			}
			BaseApi.getInstance(this).getInComingMessages(userId, tkn, "future", currentPage * MESSAGE_LIMIT, MESSAGE_LIMIT, new Response.Listener<String>() {
	
				@Override
				public void onResponse(String response) {
					List<MessageEntity> messages = new JsonParser().parseMessages(response);
					if (isLoadMore) {
						mFutureMessages.addAll(messages);
					} else {
						mFutureMessages = messages;
					}					
					finishLoadFutureMessage(true, isLoadMore);
				}
			}, new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					finishLoadFutureMessage(false, isLoadMore);
				}
			});
		}
	}
	
	private void finishLoadFutureMessage(boolean isSuccess, boolean isLoadMore) {
		mRefreshLayout.setRefreshing(false);
		if (isSuccess) {
			if (isLoadMore) {
				mFutureMessagesAdapter.notifyDataSetChanged();
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						isLoading = false;
					}
				}, 1000);
			} else if (mTabGroup.getCheckedRadioButtonId() == R.id.received_tab_future) {
				mFutureMessagesAdapter = new ReceivedFutureMessagesAdapter(this, mFutureMessages, mImageLoader, mOptions);
				mListView.setAdapter(mFutureMessagesAdapter);
				displayFutureViews();
			}			
		} else if (isLoadMore) {
			isLoading = false;
		}
	}
	
	private void displayFutureViews() {
		// A null list means nothing is loaded yet, so the views are left as they are.
		if (mFutureMessages != null) {
			if (mFutureMessages.size() > 0) {
				// The countdown targets the queue date of the first entry in the list as the
				// server returned it.
				startRefreshTimer(mFutureMessages.get(0).getQueueDate());
				mNoMessageTxt.setVisibility(View.GONE);
			} else {
				mNoMessageTxt.setVisibility(View.VISIBLE);
			}
			// Updates the count shown for future messages, including zero.
			Utilities.setupNumberView(mNumOfFutureMessages, mFutureMessages.size());
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isCatchBackPress) {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			// NEW_TASK together with CLEAR_TASK clears the current task, so HomeActivity becomes
			// its only activity.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(homeIntent);
		} else {
		super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (mTabGroup.getCheckedRadioButtonId()) {
		case R.id.received_tab_received:
			// Only received rows open a conversation, keyed by the sender id; future rows ignore
			// taps.
			MessagesAdapter messagesAdapter = (MessagesAdapter) parent.getAdapter();
			MessageEntity messageEntity = (MessageEntity) messagesAdapter.getItem(position);
			Intent conversationIntent = new Intent(this, ConversationActivity.class);
			conversationIntent.putExtra(Constants.INTENT_CONVERSATION_FRIEND_ID, messageEntity.getSenderId());
			startActivity(conversationIntent);
			break;
		case R.id.received_tab_future:
			break;
		default:
			break;
		}
	}
	
	private void startRefreshTimer(long queueDate) {
		mCountDownLayout.setVisibility(View.VISIBLE);
		mCountDownView.startRefreshTimer(queueDate);
	}
	
	private void markAllRead() {
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		// Both listeners are empty, so the response and any error are ignored.
		BaseApi.getInstance(this).markAllMessageRead(userId, tkn, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {			
			}
		});
	}

	@Override
	public void onFinish() {
		// Called by the countdown view when it reaches the first entry's queue date. The entry is
		// removed and the count and list updated, and no new countdown is started here.
		mFutureMessages.remove(0);
		Utilities.setupNumberView(mNumOfFutureMessages, mFutureMessages.size());
		mFutureMessagesAdapter.notifyDataSetChanged();
		if (!isFinishing()) {
			// The dialog is skipped once the activity is finishing. Pressing OK checks the
			// received tab, which fires onCheckedChanged with the cached list, and then forces a
			// refresh to fetch the delivered message.
			Utilities.showAlertDialog(this, "", getString(R.string.message_now_available), getString(R.string.ok), "", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTabGroup.check(R.id.received_tab_received);
					loadData(true, false);
					dialog.dismiss();
				}
			}, null, false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		
		// Returns early when the list is empty, a page is loading, or every row already fits on
		// screen.
		if (totalItemCount == 0 || isLoading || totalItemCount <= visibleItemCount) return;
		// A repeated callback at the same position is ignored. Scrolling up only records the new
		// position.
		if (mLastFirstVisibleItem == firstVisibleItem) return;			
		boolean isScrollingUp = mLastFirstVisibleItem > firstVisibleItem;
		mLastFirstVisibleItem = firstVisibleItem;
		if (isScrollingUp) return;
		// Load the next page when the list is scrolled near its end
		int lastItem = firstVisibleItem + visibleItemCount;
		// For example, with 30 rows, first visible 22 and 6 visible, lastItem is 28, which reaches
		// 30-2, so the next page is requested.
		if (lastItem >= (totalItemCount-2)) {
			// Set before the request and cleared by the delayed runnable after a successful append,
			// or at once when the request fails. Until then, onScroll and onRefresh start no
			// further load.
			isLoading = true;
			loadData(false, true);
		}
	}

}
