/*
 * Shows a checkable list of friends that can be narrowed by a name search. The filter runs on a
 * background thread through Android's Filter and swaps the shown list on the UI thread. The full
 * list and the shown list hold the same UserEntity objects, so selection flags survive filtering.
 * doSelectAll sets every friend, including those filtered out.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyneren.constants.ApiConstants;
import com.cyneren.R;
import com.cyneren.activities.SelectFriendsActivity;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectFriendsAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	protected DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	private List<UserEntity> mFriends;
	/**
	 * The list currently shown. It starts as the same object as mFriends and is replaced by each
	 * filter result.
	 */
	private List<UserEntity> mSearchResult;
	private FriendsFilter mFilter;
	
	@Override
	public Filter getFilter() {
		// The filter is created on first request and then reused.
		if(mFilter == null) {
			mFilter = new FriendsFilter();
		}
		return mFilter;
	}
	
	public SelectFriendsAdapter(Context context, List<UserEntity> friends, ImageLoader imageLoader, DisplayImageOptions options) {
		mFriends = friends;
		mSearchResult = friends;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = imageLoader;
		mOptions = options;
	}
	
	@Override
	public int getCount() {
		// Count, items and positions all come from the filtered list, not from mFriends.
		return mSearchResult != null ? mSearchResult.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mSearchResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_select_friends_item, parent, false);
			holder.userImg = (UserImageWithTextView)convertView.findViewById(R.id.invite_friends_user_img);
			holder.userName = (TextView)convertView.findViewById(R.id.invite_friends_user_name);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.invite_friends_select_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		UserEntity friend = (UserEntity)getItem(position);
		// The checkbox only mirrors the entity's flag; this adapter attaches no listener to it.
		holder.checkbox.setChecked(friend.isSelected());
		holder.userName.setText(String.format("%s %s", friend.getFirstName(), friend.getLastName()));
		// The two special entries (all friends, followers) get a fixed default icon and no remote
		// avatar.
		if(friend.getId().equals(SelectFriendsActivity.ALL_FRIENDS_ID) || friend.getId().equals(SelectFriendsActivity.FOLLOWERS_ID)) {
			holder.userImg.getImageView().setImageResource(R.drawable.ic_profile_default);
		} else {
			Utilities.setProfileText(holder.userImg, friend.getFirstName());
			holder.userImg.displayImage(String.format(ApiConstants.URL_USER_IMAGE, friend.getId()), mImageLoader, mOptions);
		}
		return convertView;
	}

	/**
	 * Walks the full list rather than the filtered one, so hidden friends are selected or cleared
	 * as well; the refresh then redraws the visible rows.
	 */
	public void doSelectAll(boolean isSelected) {
		for(int i=0;i<mFriends.size();i++) {
			mFriends.get(i).setSelected(isSelected);
		}
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		UserImageWithTextView userImg;
		TextView userName;
		CheckBox checkbox;
	}
	
	private class FriendsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			List<UserEntity> list = new ArrayList<UserEntity>();
			// A null or empty query returns the full list object itself, so the shown list and the
			// full list are shared again.
			if(constraint == null || constraint.length() == 0) {
				list = mFriends;
			} else {
				// The match is a case-insensitive substring test on "first last". For example, the
				// query "N S" becomes "n s" and matches any name where the first name ends in n
				// and the last name starts with s.
				String query = constraint.toString().toLowerCase();
				for(UserEntity user : mFriends) {
					String friendName = String.format("%s %s", user.getFirstName(), user.getLastName()).toLowerCase();
					if(friendName.contains(query)) {
						list.add(user);
					}
				}
			}
			result.count = list.size();
			result.values = list;
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Unchecked cast; performFiltering always stores a List<UserEntity> in values.
			mSearchResult = (List<UserEntity>) results.values;
			notifyDataSetChanged();
		}
		
	}
}
