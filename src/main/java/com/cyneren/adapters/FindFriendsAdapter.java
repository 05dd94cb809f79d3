/*
 * Lists users with their name, location and avatar, and can narrow the list by a name search
 * through an Android Filter. Two lists are kept: mFriends is the full input and mSearchResult is
 * what the rows show. Both start as the same list, and the filter replaces mSearchResult after
 * each search. When adding is enabled, each row's add button sends a friend request for that user,
 * guarded by a login check and wrapped in a loading dialog.
 */
package com.cyneren.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<UserEntity> mFriends;
	/**
	 * Backs getCount and getItem. It is the same list object as mFriends until a non-empty search
	 * produces a new list.
	 */
	private List<UserEntity> mSearchResult;
	private FriendsFilter mFilter;
	private ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;
	/**
	 * Fixed at construction; decides whether rows show an active add button.
	 */
	private boolean canAddFriend;
	/**
	 * Holds the loading dialog of the latest friend request so the response callbacks can dismiss
	 * it.
	 */
	private Dialog mDialog;
	
	public FindFriendsAdapter(Context context, List<UserEntity> friends, ImageLoader imageLoader, DisplayImageOptions options, boolean canAddFriend) {
		this.mContext = context;
		this.mFriends = friends;
		this.mSearchResult = friends;
		this.canAddFriend = canAddFriend;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageLoader = imageLoader;
		this.mOptions = options;
	}
	
	public Filter getFilter() {
		// Created lazily and reused, so consecutive searches go through one Filter.
		if (mFilter == null) {
			mFilter = new FriendsFilter();
		}
		return mFilter;
	}
	
	public int getCount() {
		return mSearchResult != null ? mSearchResult.size() : 0;
	}

	public Object getItem(int position) {
		return mSearchResult.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_find_friends_item, parent, false);
			holder.addBtn = (ImageView)convertView.findViewById(R.id.find_friends_add_btn);
			holder.friendName = (TextView)convertView.findViewById(R.id.find_friends_name);
			holder.friendImage = (UserImageWithTextView)convertView.findViewById(R.id.find_friends_profile_img);
			holder.location = (TextView)convertView.findViewById(R.id.find_friends_location);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		final UserEntity friend = (UserEntity)getItem(position);
		String location = "";
		// An empty region shows only the country, else "region, country", e.g. region "Ontario"
		// and country "Canada" give "Ontario, Canada".
		if (friend.getRegion().equals("")) {
			location = friend.getCountry();
		}else {
			location = String.format("%s, %s", friend.getRegion(), friend.getCountry());
		}
		holder.location.setText(location);
		holder.friendName.setText(String.format("%s %s", friend.getFirstName(), friend.getLastName()));
		Utilities.setProfileText(holder.friendImage, friend.getFirstName());
		holder.friendImage.displayImage(String.format(ApiConstants.URL_USER_IMAGE, friend.getId()), mImageLoader, mOptions);
		if (canAddFriend) {
			holder.addBtn.setVisibility(View.VISIBLE);
			// The listener captures this row's user and is replaced on every bind, so a recycled
			// button always targets the user now shown.
			holder.addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
					// An empty stored user id counts as logged out, and only an alert is shown.
					if (userId.equals("")) {
						Utilities.showAlertDialog(mContext, "", mContext.getString(R.string.please_log_in), mContext.getString(R.string.ok), "", null, null, true);
					}else {
						sendFriendRequest(friend.getId());
					}
				}
			});
		}else {
			// INVISIBLE keeps the button's space, so rows line up the same whether or not adding
			// is allowed.
			holder.addBtn.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		ImageView addBtn;
		UserImageWithTextView friendImage;
		TextView friendName;
		TextView location;
	}
	
	/**
	 * Matches case-insensitively as a substring of "first last", e.g. query "N SM" becomes "n sm"
	 * and matches "Ann Smith". A null or empty query returns the full list object itself rather
	 * than a copy.
	 */
	private class FriendsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			List<UserEntity> friends = new ArrayList<UserEntity>();
			// Android runs performFiltering on a worker thread and publishResults on the UI
			// thread, so mSearchResult is only swapped on the UI thread.
			if (constraint != null && constraint.length() != 0) {
				String query = constraint.toString().toLowerCase();
				for (UserEntity friend : mFriends) {
					String friendName = String.format("%s %s", friend.getFirstName(), friend.getLastName()).toLowerCase();
					if (friendName.contains(query)) {
						friends.add(friend);
					}
				}
			}else {
				friends = mFriends;
			}
			result.count = friends.size();
			result.values = friends;
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mSearchResult = (List<UserEntity>)results.values;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows a blocking loading dialog, then sends the request with the stored user id and token.
	 * Success shows a confirmation and closes the dialog; an error only closes it, with no
	 * message.
	 */
	private void sendFriendRequest(String friendId) {
		mDialog = CustomLoadingDialog.show(mContext);
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		BaseApi.getInstance(mContext).sendFriendRequest(userId, tkn, friendId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Utilities.showAlertDialog(mContext, "", mContext.getString(R.string.friend_request_sent), mContext.getString(R.string.ok), "", null, null, true);
				Utilities.dismissDialog(mDialog);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utilities.dismissDialog(mDialog);
			}
		});
	}

}
