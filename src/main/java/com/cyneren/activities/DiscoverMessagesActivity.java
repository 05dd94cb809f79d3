/*
 * Lists discover messages for the user id passed in the intent under two tabs, now and future,
 * each fetched in pages of MESSAGE_LIMIT into its own list, mNowMessages or mFutureMessages.
 * loadData picks the path from the checked tab. A tab switch swaps in an adapter over the cached
 * list and fetches only while that list is null, pull-to-refresh reloads page one, and scrolling
 * near the end appends a page. On the future tab a countdown runs to the first message's queue
 * date; when it ends, that message is dropped and the user is offered the now tab.
 */
package com.cyneren.activities;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.DiscoverAdapter;
import com.cyneren.adapters.ReceivedFutureMessagesAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.flipviews.FlipCountDownView;

import java.util.List;

public class DiscoverMessagesActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, RadioGroup.OnCheckedChangeListener,
		AbsListView.OnScrollListener, FlipCountDownView.OnCountDownFinishListener {
	private RadioGroup mTabGroup;
	private ListView mListView;
	private DiscoverAdapter mNowMessagesAdapter;
	private ReceivedFutureMessagesAdapter mFutureMessagesAdapter;

	private SwipeRefreshLayout mRefreshLayout;

	private TextView mNoMessageTxt;
	private LinearLayout mCountDownLayout;
	private FlipCountDownView mCountDownView;

	private List<MessageEntity> mNowMessages;
	private List<MessageEntity> mFutureMessages;
	/**
	 * Blocks load-more and refresh while a page is in flight; after a successful page it clears
	 * one second later, after a failure at once.
	 */
	private boolean isLoading;
	private int mLastFirstVisibleItem;

	/**
	 * User id from the intent, sent with every discover request.
	 */
	private String mFollowerId;

	private final int MESSAGE_LIMIT = 30;

	@Override
	protected int addLayoutView() {
		return R.layout.activity_discover_messages;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		mFollowerId = getIntent().getStringExtra(
				Constants.INTENT_FRIEND_USER_ID);

		mListView = (ListView) findViewById(R.id.discover_messages_list);
		mTabGroup = (RadioGroup) findViewById(R.id.discover_tabs_layout);
		mNoMessageTxt = (TextView) findViewById(R.id.discover_no_message);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.discover_refresh_layout);
		mCountDownLayout = (LinearLayout) findViewById(R.id.discover_countdown_layout);
		mCountDownView = (FlipCountDownView) findViewById(R.id.discover_countdown_view);

		mListView.setOnScrollListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		mCountDownView.setOnFinishListener(this);
		mTabGroup.setOnCheckedChangeListener(this);

		// The first load runs 500 ms after setup, posted on the main thread's looper where
		// onCreate runs.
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
		// Leaving the screen hides the countdown and stops its timer; onResume restarts it for the
		// future tab through displayFutureViews.
		stopRefreshTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTabGroup.getCheckedRadioButtonId() == R.id.discover_tab_future) {
			displayFutureViews();
		}

		// Refreshes the now-tab adapter's rows; any exception, such as no adapter yet on the first
		// resume before the delayed load, is only logged.
		try {
			DiscoverAdapter adapter = (DiscoverAdapter) mListView.getAdapter();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e("Resume", "Notice data set changed");
		}
	}

	@Override
	public void onRefresh() {
		// A refresh during a page load is cancelled at once, so the two requests can't both write
		// the list.
		if (isLoading) {
			mRefreshLayout.setRefreshing(false);
			return;
		}
		loadData(true, false);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Hides the empty-state text, then shows the newly checked tab from its cached list or
		// fetches it.
		mNoMessageTxt.setVisibility(View.GONE);
		loadData(false, false);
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
				if (lastInScreen >= totalItemCount - 2) {
					isLoading = true;
					loadData(false, true);
				}
			}
		}
	}

	private void loadData(boolean isRefresh, boolean isLoadMore) {
		// Any tab other than future, including none checked, takes the now path.
		int selectedTab = mTabGroup.getCheckedRadioButtonId();
		switch (selectedTab) {
		case R.id.discover_tab_future:
			openFutureMessages(isRefresh, isLoadMore);
			break;
		default:
			openNowMessages(isRefresh, isLoadMore);
			break;
		}
	}

	private void stopRefreshTimer() {
		mCountDownLayout.setVisibility(View.GONE);
		mCountDownView.stopRefreshTimer();
	}

	private void openNowMessages(boolean isRefresh, final boolean isLoadMore) {
		if (!isLoadMore) {
			// The now tab has no countdown, so it is hidden first.
			stopRefreshTimer();
			// Rebuilt over the cached list on every non-paging call, so switching back to this tab
			// shows the earlier rows at once.
			mNowMessagesAdapter = new DiscoverAdapter(this, mNowMessages,
					mImageLoader, mOptions);
			mListView.setAdapter(mNowMessagesAdapter);
		}
		if (!isRefresh && !isLoadMore && mNowMessages != null) {
			return;
		}

		mRefreshLayout.setRefreshing(true);
		int currentPage = 0;
		if (isLoadMore && mNowMessages != null) {
			// Example: 30 held rows give 29/30 + 1 = 1, so skip is 30 and the next 30 rows are
			// requested.
			currentPage = (mNowMessages.size() - 1) / MESSAGE_LIMIT + 1;
		}

		int skip = currentPage * MESSAGE_LIMIT;
		int limit = MESSAGE_LIMIT;

		BaseApi.getInstance(this).getDiscoverMessages("now",
				mFollowerId, skip, limit, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<MessageEntity> messages = new JsonParser()
								.parseMessages(response);
						if (isLoadMore) {
							mNowMessages.addAll(messages);
						} else {
							mNowMessages = messages;
						}
						finishLoadNowMessages(true, isLoadMore);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						finishLoadNowMessages(false, isLoadMore);
					}
				});
	}

	private void finishLoadNowMessages(boolean isSuccess,
			final boolean isLoadMore) {
		mRefreshLayout.setRefreshing(false);
		if (isSuccess) {
			if (isLoadMore) {
				mNowMessagesAdapter.notifyDataSetChanged();
				// isLoading stays set for one second after the new rows appear, so onScroll
				// ignores scrolling during that time.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoading = false;
					}
				}, 1000);
			} else if (mTabGroup.getCheckedRadioButtonId() != R.id.discover_tab_future) {
				// A tab switched to meanwhile keeps its own list; this one waits in mNowMessages.
				mNowMessagesAdapter = new DiscoverAdapter(this, mNowMessages,
						mImageLoader, mOptions);
				mListView.setAdapter(mNowMessagesAdapter);
				if (mNowMessages.size() > 0) {
					mNoMessageTxt.setVisibility(View.GONE);
				} else {
					mNoMessageTxt.setVisibility(View.VISIBLE);
				}
			}
		} else if (isLoadMore) {
			isLoading = false;
		}
	}

	private void openFutureMessages(boolean isRefresh, final boolean isLoadMore) {
		if (!isLoadMore) {
			mFutureMessagesAdapter = new ReceivedFutureMessagesAdapter(this,
					mFutureMessages, mImageLoader, mOptions);
			mListView.setAdapter(mFutureMessagesAdapter);

			// Sets the countdown and empty text from the cached list; before any response
			// mFutureMessages is null and nothing changes.
			displayFutureViews();
		}

		if (!isLoadMore && !isRefresh && mFutureMessages != null) {
			return;
		}

		mRefreshLayout.setRefreshing(true);
		int currentPage = 0;
		if (isLoadMore) {
			currentPage = (mFutureMessages.size() - 1) / MESSAGE_LIMIT + 1;
		}

		int skip = currentPage * MESSAGE_LIMIT;
		int limit = MESSAGE_LIMIT;

		BaseApi.getInstance(this).getDiscoverMessages("future",
				mFollowerId, skip, limit, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<MessageEntity> messages = new JsonParser()
								.parseMessages(response);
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

	private void finishLoadFutureMessage(boolean isSuccess,
			final boolean isLoadMore) {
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
			} else if (mTabGroup.getCheckedRadioButtonId() == R.id.discover_tab_future) {
				mFutureMessagesAdapter = new ReceivedFutureMessagesAdapter(
						this, mFutureMessages, mImageLoader, mOptions);
				mListView.setAdapter(mFutureMessagesAdapter);

				displayFutureViews();
			}
		} else if (isLoadMore) {
			isLoading = false;
		}
	}

	private void displayFutureViews() {
		if (mFutureMessages != null) {
			if (mFutureMessages.size() > 0) {
				// The countdown targets the first message's queue date, so the list order decides
				// which message it tracks.
				startRefreshTimer(mFutureMessages.get(0).getQueueDate());
				mNoMessageTxt.setVisibility(View.GONE);
			} else {
				mNoMessageTxt.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startRefreshTimer(long queueDate) {
		mCountDownLayout.setVisibility(View.VISIBLE);
		mCountDownView.startRefreshTimer(queueDate);
	}

	@Override
	public void onFinish() {
		// The message the countdown tracked is the one at index 0, as displayFutureViews chose it,
		// so it is removed from the future list.
		mFutureMessages.remove(0);
		mFutureMessagesAdapter.notifyDataSetChanged();
		// No dialog once the activity is finishing, though the list has already changed.
		if (!isFinishing()) {
			Utilities.showAlertDialog(this, "",
					getString(R.string.message_now_available),
					getString(R.string.ok), "", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK checks the now tab in the tab group and then reloads
							// from the server.
							mTabGroup.check(R.id.discover_tab_now);
							// Checking a different tab also fires onCheckedChanged, which loads
							// the now tab; this refresh then fetches it from the server even when
							// it is cached.
							loadData(true, false);
							dialog.dismiss();
						}
					}, null, false);
		}
	}
}
