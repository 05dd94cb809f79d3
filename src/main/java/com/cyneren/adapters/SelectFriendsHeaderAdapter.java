/*
 * Binds a list of friends to header items, each showing the full name, a profile initial and
 * remote avatar, and a checked state taken from the entity's selection flag. The adapter only
 * reads the list and never changes selection itself.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyneren.constants.ApiConstants;
import com.cyneren.R;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.SelectFriendHeaderItemView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SelectFriendsHeaderAdapter extends BaseAdapter {

    private List<UserEntity> mFriends;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public SelectFriendsHeaderAdapter(Context context, List<UserEntity> friends, ImageLoader imageLoader, DisplayImageOptions options) {
        mFriends = friends;
        mOptions = options;
        mImageLoader = imageLoader;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero items.
        return mFriends == null ? 0 : mFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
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
            convertView = mInflater.inflate(R.layout.layout_select_friends_header_list_item, parent, false);
            // The inflated layout's root is the custom item view itself, so the holder keeps the
            // root rather than looking up a child.
            holder.item = (SelectFriendHeaderItemView)convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        UserEntity friend = (UserEntity)getItem(position);
        holder.item.getTextView().setText(String.format("%s %s", friend.getFirstName(), friend.getLastName()));
        // The profile text is set before the avatar request, so the initial shows until the remote
        // image arrives.
        Utilities.setProfileText(holder.item.getImageView(), friend.getFirstName());
        holder.item.getImageView().displayImage(String.format(ApiConstants.URL_USER_IMAGE, friend.getId()), mImageLoader, mOptions);
        // The checked state is reapplied on every bind because the view may be recycled from
        // another friend.
        holder.item.setChecked(friend.isSelected());
        return convertView;
    }

    /**
     * Holds the cast item view in the row's tag to skip the cast on reuse.
     */
    private class ViewHolder {
        SelectFriendHeaderItemView item;
    }
}
