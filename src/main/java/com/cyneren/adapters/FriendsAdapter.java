/*
 * Binds a list of UserEntity into friend rows, showing confirmed friends plainly and pending
 * requests tinted with accept and reject buttons. Tapping a button calls responseRequest, which
 * sends the choice through BaseApi with the stored user id and token while a loading dialog held
 * in mDialog is shown. On success, an accepted entry is flagged as a friend and a rejected one is
 * removed from mFriends. The listener is then notified and the list redraws.
 */
package com.cyneren.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FriendsAdapter extends BaseAdapter {

    /**
     * Called after the server answers an accept or reject, before the redraw; it carries no detail
     * of which request or which action.
     */
    public interface OnResponseFriendRequestListener {

        public void onResponse();
    }

    /**
     * This is the same list object the caller passed in, so removals after a reject also shorten
     * the caller's list.
     */
    private List<UserEntity> mFriends;

    private LayoutInflater mInflater;

    private Context mContext;

    private ImageLoader mImageLoader;

    private DisplayImageOptions mOptions;

    private OnResponseFriendRequestListener mResponseRequestListener;

    /**
     * Holds the loading dialog from the latest responseRequest call; dismissDialog closes whatever
     * this field holds when a response arrives.
     */
    private Dialog mDialog;

    public void setOnResponseRequestListener(OnResponseFriendRequestListener listener) {
        mResponseRequestListener = listener;
    }

    public FriendsAdapter(Context ctx, List<UserEntity> friends, ImageLoader imageLoader, DisplayImageOptions options) {
        mContext = ctx;
        mFriends = friends;
        mImageLoader = imageLoader;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOptions = options;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return mFriends != null ? mFriends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a rejected request is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The six child views are looked up only for a fresh row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_profile_friends_item, parent, false);
            holder.userImg = (UserImageWithTextView) convertView
                    .findViewById(R.id.friends_user_img);
            holder.acceptBtn = (ImageView) convertView
                    .findViewById(R.id.friends_accept_btn);
            holder.declineBtn = (ImageView) convertView
                    .findViewById(R.id.friends_decline_btn);
            holder.name = (TextView) convertView
                    .findViewById(R.id.friends_name);
            holder.location = (TextView) convertView
                    .findViewById(R.id.friends_location);
            holder.requestText = (TextView) convertView
                    .findViewById(R.id.friends_request);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserEntity friend = (UserEntity) getItem(position);

        // Both branches set all three visibilities and the background, because a recycled row may
        // last have shown the other state.
        if (friend.isFriend()) {
            holder.acceptBtn.setVisibility(View.GONE);
            holder.declineBtn.setVisibility(View.GONE);
            holder.requestText.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.acceptBtn.setVisibility(View.VISIBLE);
            holder.declineBtn.setVisibility(View.VISIBLE);
            holder.requestText.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.friend_request_item_bg));

            // The listeners are reattached on each bind, so the closure captures this position's
            // friend rather than the one the recycled row showed before.
            holder.declineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    responseRequest(friend, "reject");
                }
            });

            holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    responseRequest(friend, "accept");
                }
            });
        }

        String location;

        // An empty region falls back to the country alone. For example, region "Bavaria" with
        // country "Germany" gives "Bavaria, Germany", while region "" gives "Germany".
        if (friend.getRegion().equals("")) {
            location = friend.getCountry();
        } else {
            location = String.format("%s, %s", friend.getRegion(), friend.getCountry());
        }

        holder.location.setText(location);
        holder.name.setText(String.format("%s %s", friend.getFirstName(), friend.getLastName()));

        Utilities.setProfileText(holder.userImg, friend.getFirstName());
        holder.userImg.displayImage(String.format(ApiConstants.URL_USER_IMAGE, friend.getId()), mImageLoader, mOptions);

        return convertView;
    }

    /**
     * Sends "accept" or "reject" with the stored user id and token; both preferences default to
     * empty strings when absent.
     */
    private void responseRequest(final UserEntity friend, final String action) {
        mDialog = CustomLoadingDialog.show(mContext);

        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");

        BaseApi.getInstance(mContext).responseFriendRequest(userId, tkn, friend.getId(), action, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any action other than "accept" is treated as a rejection and drops the entry;
                // accepted entries stay and redraw as friends.
                if (action.equals("accept")) {
                    friend.setFriend(true);
                } else {
                    mFriends.remove(friend);
                }

                mResponseRequestListener.onResponse();

                // Redraws after the list changes, so getCount and getView see the removal or the
                // new friend flag.
                FriendsAdapter.this.notifyDataSetChanged();

                dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog closes; the entry and the list stay as they were.
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        // Any exception from dismiss is logged rather than thrown into the network callback.
        try {
            mDialog.dismiss();
        } catch (Exception e) {
            LogUtil.e("Dismiss dialog", e.getMessage());
        }
    }

    private class ViewHolder {
        UserImageWithTextView userImg;
        ImageView acceptBtn;
        ImageView declineBtn;
        TextView name;
        TextView location;
        TextView requestText;
    }
}
