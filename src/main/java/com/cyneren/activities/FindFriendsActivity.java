/*
 * Lists users in one of three modes chosen from intent extras. With a profile id and a followers
 * or followings flag, it pages that profile's followers or followings, thirty per request, as the
 * list scrolls. With a profile id and neither flag, it loads the profile's friends in one request
 * and filters them locally on each keystroke. Without a profile id, it shows suggestions for the
 * current user's country and runs a server search when a query is submitted. Each request opens a
 * loading dialog, calls BaseApi, parses the response with JsonParser and ends in a finish method
 * that dismisses the dialog and sets or refreshes a FindFriendsAdapter on the single ListView.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.adapters.FindFriendsAdapter;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;

import java.util.List;

public class FindFriendsActivity extends BaseActivity implements OnItemClickListener, OnQueryTextListener, OnCloseListener, OnScrollListener
{
    /**
     * Page size: followers and followings requests ask for this many users per page, and
     * suggestions ask for the first this many.
     */
    private final int LIMIT = 30;
    
    /**
     * Holds the most recently shown loading dialog; every finish method dismisses whatever dialog
     * is stored here.
     */
    private Dialog mDialog;
    private TextView mFindFriendNowTxt;
    private TextView mPeopleMayKnow;
    private ListView mListView;
    /**
     * Replaced on a first load and appended to on load-more; getUserFollow derives the next page
     * offset from its size.
     */
    private List<UserEntity> mFriends;
    private List<UserEntity> mSuggestFriends;
    /**
     * A non-empty value selects profile mode (invite row hidden, local filtering); null or empty
     * selects suggestion and search mode.
     */
    private String mFriendId;
    private boolean isFollowers;
    private boolean isFollowing;
    /**
     * Set when scrolling nears the end and cleared one second after a follow load finishes, so
     * scroll callbacks in between start no further page request.
     */
    private boolean isLoading;
    /**
     * First visible position from the last onScroll call that passed its checks; used to find the
     * scroll direction and to skip callbacks where the list has not moved.
     */
    private int mLastFirstVisibleItem;
    
    @Override
    protected int addLayoutView()
    {
        return R.layout.activity_find_friends;
    }
    
    @Override
    protected void initComponents()
    {
        super.initComponents();
        this.mFriendId = getIntent().getStringExtra(Constants.INTENT_FRIEND_PROFILE_ID);
        // Both flags default to false, so a profile id with neither flag loads the friends list.
        this.isFollowers = getIntent().getBooleanExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWERS, false);
        this.isFollowing = getIntent().getBooleanExtra(Constants.INTENT_FRIEND_PROFILE_IS_FOLLOWINGS, false);
        this.mListView = (ListView) this.findViewById(R.id.find_friends_list_view);
        this.mFindFriendNowTxt = (TextView) this.findViewById(R.id.find_friends_now);
        this.mPeopleMayKnow = (TextView) this.findViewById(R.id.find_friends_people_may_know);
        
        SearchView searchView = (SearchView) this.findViewById(R.id.find_friends_search_view);
        LinearLayout inviteLayout = (LinearLayout) this.findViewById(R.id.find_friends_invite_layout);
        
        // Looks up the platform's internal search text view by resource name so that its text
        // colour, hint colour and font can be set.
        int searchTxtId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(searchTxtId);
        searchText.setTextColor(this.getResources().getColor(R.color.black_text));
        searchText.setHintTextColor(this.getResources().getColor(R.color.search_view_hint));
        Utilities.setRobotoFont(this, Typeface.NORMAL, searchText);
        
        // Expands the search view so its text field shows without a tap, then clears focus so the
        // field starts unfocused.
        searchView.setIconified(false);
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        if(this.mFriendId != null && !this.mFriendId.equals(""))
        {
            inviteLayout.setVisibility(View.GONE);
            this.getUserFollow(false);
        }
        else
        {
            // Suggestion mode: the country is resolved off the main thread first, and the task
            // then starts the suggestion request.
            this.mPeopleMayKnow.setVisibility(View.VISIBLE);
            (new GetUserCountryAsyncTask()).execute();
        }
        
        searchView.setOnCloseListener(this);
        inviteLayout.setOnClickListener(this);
        this.mListView.setOnItemClickListener(this);
        searchView.setOnQueryTextListener(this);

        // Only followers and followings are paged; the friends list arrives in one request, so it
        // needs no scroll listener.
        if (this.isFollowers || this.isFollowing)
        {
            this.mListView.setOnScrollListener(this);
        }
    }
    
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        switch (view.getId())
        {
        // Reachable only in suggestion mode, since profile mode hides this row.
        case R.id.find_friends_invite_layout:
            Intent inviteIntent = new Intent(this, InviteActivity.class);
            this.startActivity(inviteIntent);
            break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads the user from whichever adapter is currently set, so one handler serves search
        // results, suggestions and profile lists.
        FindFriendsAdapter friendsAdapter = (FindFriendsAdapter) this.mListView.getAdapter();
        UserEntity friend = (UserEntity) friendsAdapter.getItem(position);
        Intent friendProfileIntent = new Intent(this, FriendProfileActivity.class);
        friendProfileIntent.putExtra(Constants.INTENT_FRIEND_USER_ID, friend.getId());
        this.startActivity(friendProfileIntent);
    }
    
    @Override
    public boolean onClose()
    {
        // Returning false lets SearchView perform its default close behaviour.
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Only suggestion mode searches the server; profile mode filters as text changes.
        // Returning false keeps SearchView's default submit handling.
        if( this.mFriendId == null || this.mFriendId.equals("") )
        {
            this.searchFriends(query);            
        }
        return false;
    }
    
    @Override
    public boolean onQueryTextChange(String query)
    {
        // Filters the already-loaded profile list on every keystroke through the adapter's Filter,
        // so an adapter must already be set, which happens once finishGetUserFollow runs.
        if( this.mFriendId != null && !this.mFriendId.equals("") )
        {
            FindFriendsAdapter findFriendsAdapter = (FindFriendsAdapter) this.mListView.getAdapter();
            findFriendsAdapter.getFilter().filter(query);            
        }
        return false;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Ignores empty lists, a load already in progress, lists that fit on screen and callbacks
        // where the first visible item has not changed.
        if(totalItemCount != 0 && !this.isLoading && totalItemCount > visibleItemCount && this.mLastFirstVisibleItem != firstVisibleItem)
        {
            // A smaller first visible position means the user scrolled up; only downward scrolling
            // can trigger a load.
            boolean toUp = (this.mLastFirstVisibleItem > firstVisibleItem);
            this.mLastFirstVisibleItem = firstVisibleItem;
            if(!toUp)
            {
                // Example: first 20, visible 10, total 30 gives lastItem 30 ≥ 29, so the next page
                // loads; a page is requested once the last visible row is within one of the end.
                int lastItem = visibleItemCount + firstVisibleItem;
                if(lastItem >= totalItemCount - 1){
                    this.isLoading = true;
                    this.getUserFollow(true);
                }
            }
        }
    }
    
    /**
     * Function to find friends
     * @param query
     */
    private void searchFriends(String query)
    {
        // Search results replace the suggestions, so their heading is hidden.
        this.mPeopleMayKnow.setVisibility(View.GONE);
        this.mDialog = CustomLoadingDialog.show(this);
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        // An empty stored user id is sent as "-".
        if( userId.equals("") )
        {
            userId = "-";
        }
        
        BaseApi.getInstance(this).searchFriends(query, userId, new Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                JsonParser jsonParser = new JsonParser();
                List<UserEntity> friends = jsonParser.parseUsers(response);
                FindFriendsActivity.this.finishSearchFriends(friends);
            }
        }, new ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors pass null, so they end in the same "no users found" state as an empty
                // result.
                FindFriendsActivity.this.finishSearchFriends(null);
            }
        });
    }
    
    private void finishSearchFriends(List<UserEntity> friends)
    {
        Utilities.dismissDialog(this.mDialog);
        // A non-empty result gets a new adapter; a null or empty one hides the list and shows the
        // message.
        if (friends != null && friends.size() > 0)
        {
            FindFriendsAdapter friendsAdapter = new FindFriendsAdapter(this, friends, this.mImageLoader, this.mOptions, true);
            this.mListView.setAdapter(friendsAdapter);
            this.mListView.setVisibility(View.VISIBLE);
            this.mFindFriendNowTxt.setVisibility(View.GONE);
        }
        else
        {
            this.mListView.setVisibility(View.GONE);
            this.mFindFriendNowTxt.setVisibility(View.VISIBLE);
            this.mFindFriendNowTxt.setText(this.getString(R.string.no_users_found));
        }
    }
    
    /**
     * Function to get user follow
     */
    private void getUserFollow(final boolean isLoadMore)
    {
        this.mDialog = CustomLoadingDialog.show(this);
        
        int currentPage = 0;
        if(isLoadMore)
        {
            // Example: 30 loaded gives (29/30)+1 = 1, offset 30; 45 loaded gives (44/30)+1 = 2,
            // offset 60. Load-more relies on mFriends having been set by an earlier load.
            currentPage = ((this.mFriends.size() - 1) / this.LIMIT) + 1;
        }
        // Followers take precedence if both flags are set.
        if(this.isFollowers)
        {
            BaseApi.getInstance(this).getUserFollowersById(this.mFriendId, currentPage * this.LIMIT, this.LIMIT, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    JsonParser jsonParser = new JsonParser();
                    List<UserEntity> followers = jsonParser.parseUsers(response);
                    // Load-more appends the new page, while a first load replaces the list.
                    if(isLoadMore)
                    {
                        FindFriendsActivity.this.mFriends.addAll(followers);
                    }
                    else
                    {
                        FindFriendsActivity.this.mFriends = followers;                        
                    }
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, true);
                }
            }, new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Errors still finish, so the dialog closes and isLoading is reset; mFriends
                    // keeps its previous contents.
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, true);
                }
            });
        }
        else if (this.isFollowing)
        {
            BaseApi.getInstance(this).getUserFollowings(this.mFriendId, currentPage * this.LIMIT, this.LIMIT, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    JsonParser jsonParser = new JsonParser();
                    List<UserEntity> following = jsonParser.parseUsers(response);
                    if(isLoadMore)
                    {
                        FindFriendsActivity.this.mFriends.addAll(following);
                    }
                    else
                    {
                        FindFriendsActivity.this.mFriends = following;                        
                    }
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, true);
                }
            }, new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, true);
                }
            });
        }
        else
        {
            // Friends mode has no offset or limit. isLoadMore is always false here because the
            // scroll listener is registered only for followers or followings.
            BaseApi.getInstance(this).getUserFriendsById(this.mFriendId, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    JsonParser jsonParser = new JsonParser();
                    FindFriendsActivity.this.mFriends = jsonParser.parseUsers(response);
                    // Passes isFollow false, so the adapter gets true as its last argument, like
                    // search and suggestion lists.
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, false);
                }
            }, new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    FindFriendsActivity.this.finishGetUserFollow(isLoadMore, false);
                }
            });
        }
    }
    
    private void finishGetUserFollow(boolean isLoadMore, boolean isFollow)
    {
        Utilities.dismissDialog(this.mDialog);
        // Load-more keeps the current adapter and notifies it; a first load builds a new adapter
        // over mFriends, with the last argument false for follow lists.
        if(isLoadMore)
        {
            ((FindFriendsAdapter) this.mListView.getAdapter()).notifyDataSetChanged();
        }
        else
        {
            FindFriendsAdapter friendsAdapter = new FindFriendsAdapter(this, this.mFriends, this.mImageLoader, this.mOptions, !isFollow);
            this.mListView.setAdapter(friendsAdapter);            
        }
        
        (new Handler()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                FindFriendsActivity.this.isLoading = false;
            }
        }, 1000);
    }
    
    /**
     * Function to get suggest friends
     * @param userCountry
     */
    private void getSuggestFriends(String userCountry)
    {
        // As in searchFriends, an empty stored user id is sent as "-".
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        if( userId.equals("") )
        {
            userId = "-";
        }
        // Requests only the first page, offset 0.
        BaseApi.getInstance(this).getPeopleMayYouKnow(userId, userCountry, 0, this.LIMIT, new Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                JsonParser jsonParser = new JsonParser();
                FindFriendsActivity.this.mSuggestFriends = jsonParser.parseUsers(response);
                FindFriendsActivity.this.finishSuggestFriends();
            }
        }, new ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors still finish so the dialog closes; the adapter then gets the previous
                // mSuggestFriends value, which is null if nothing has loaded yet.
                FindFriendsActivity.this.finishSuggestFriends();
            }
        });
    }
    
    private void finishSuggestFriends()
    {
        Utilities.dismissDialog(this.mDialog);
        // Unlike finishSearchFriends, it sets an adapter even for an empty or null list and shows
        // no message.
        FindFriendsAdapter friendsAdapter = new FindFriendsAdapter(this, this.mSuggestFriends, this.mImageLoader, this.mOptions, true);
        this.mListView.setAdapter(friendsAdapter);
    }
    
    /**
     * Opens the loading dialog on the main thread, resolves the country in the background, then
     * starts the suggestion request; finishSuggestFriends dismisses the dialog.
     */
    private class GetUserCountryAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            FindFriendsActivity.this.mDialog = CustomLoadingDialog.show(FindFriendsActivity.this);
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            String userCountry = Utilities.getCurrentCountryName(FindFriendsActivity.this);
            // A saved country preference overrides the device-derived name, which is used only as
            // the default.
            userCountry = CustomPreferences.getPreferences(Constants.PREF_USER_COUNTRY, userCountry);
            return userCountry;
        }
        
        @Override
        protected void onPostExecute(String userCountry)
        {
            super.onPostExecute(userCountry);
            // Runs on the main thread after the background work, so it can start the request and
            // later update views.
            FindFriendsActivity.this.getSuggestFriends(userCountry);
        }
    }
}
