/*
 * Fills invite rows from a list of UserEntity and sends either a friend request or an email
 * invitation when a row's button is tapped. getView picks the button icon and label from
 * isSelected and hides both once isFriend is true. inviteFriend uses the same isSelected flag to
 * choose the request: selected users get a friend request by id, with the stored user id and
 * token, and others get an email invite to their address. On success, each path marks the user as
 * a friend and redraws, which hides the button; every path closes its loading dialog.
 */
package com.cyneren.adapters;

import android.app.Dialog;
import android.content.Context;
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
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private Context mCtx;

    private List<UserEntity> mFriends;

    private ImageLoader mImageLoader;

    protected DisplayImageOptions mOptions;

    public InviteFriendsAdapter(Context ctx, List<UserEntity> friends, ImageLoader imageLoader, DisplayImageOptions options) {
        mCtx = ctx;
        mFriends = friends;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = imageLoader;
        mOptions = options;
    }

    @Override
    public int getCount() {
        return mFriends != null ? mFriends.size() : 0;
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

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.layout_invite_friends_item, parent, false);

            holder.userImg = (UserImageWithTextView) convertView.findViewById(R.id.invite_friends_user_img);
            holder.userName = (TextView) convertView.findViewById(R.id.invite_friends_user_name);
            holder.addBtn = (ImageView) convertView.findViewById(R.id.invite_friends_add_btn);
            holder.inviteText = (TextView) convertView.findViewById(R.id.invite_friends_invite_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserEntity user = (UserEntity) getItem(position);

        // Friends have nothing to offer, so the button and label are hidden; other rows set both
        // back to visible because a recycled row may have belonged to a friend.
        if (user.isFriend()) {
            holder.addBtn.setVisibility(View.GONE);
            holder.inviteText.setVisibility(View.GONE);
        } else {
            holder.addBtn.setVisibility(View.VISIBLE);
            holder.inviteText.setVisibility(View.VISIBLE);

            // The icon and label match the request inviteFriend will send: selected rows get the
            // add icon and text and send a friend request, while others get the invite icon and
            // text and send an email.
            if (user.isSelected()) {
                holder.addBtn.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.ic_find_friends_add));
                holder.inviteText.setText(mCtx.getString(R.string.invite_friend_add));
            } else {
                holder.addBtn.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.ic_invite_friend));
                holder.inviteText.setText(mCtx.getString(R.string.invite_friend_invite));
            }
        }

        holder.userName.setText(user.getName());

        Utilities.setProfileText(holder.userImg, user.getName());

        // With an empty id there is no server image to fetch, so the image view is hidden, leaving
        // what setProfileText placed; a non-empty id loads from URL_USER_IMAGE formatted with that
        // id.
        if (!user.getId().equals("")) {
            holder.userImg.getImageView().setVisibility(View.VISIBLE);
            holder.userImg.displayImage(String.format(ApiConstants.URL_USER_IMAGE, user.getId()), mImageLoader, mOptions);
        } else{
            holder.userImg.getImageView().setVisibility(View.GONE);
        }

        // The listener is set on every bind, even for friends whose button is hidden, so it always
        // points at the user in this position rather than one from an earlier bind of the recycled
        // row.
        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriend(user, v);
            }
        });

        return convertView;
    }

    private void inviteFriend(final UserEntity user, final View view) {
        // The loading dialog is local to this call, so each request closes its own dialog even if
        // several overlap.
        final Dialog dialog = CustomLoadingDialog.show(mCtx);

        // Both preferences default to empty strings; the token is used only by the friend-request
        // branch.
        String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
        String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");

        // The flag is read at tap time, not bind time, so its current value picks the request.
        if (user.isSelected()) {
            BaseApi.getInstance(mCtx).sendFriendRequest(userId, tkn, user.getId(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Utilities.showAlertDialog(mCtx, "", mCtx.getString(R.string.friend_request_sent),
                            mCtx.getString(R.string.ok), "", null, null, true);

                    // Offered nothing more, like a friend, on this row and on any later redraw.
                    user.setFriend(true);
                    notifyDataSetChanged();

                    Utilities.dismissDialog(dialog);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed before the retry alert is shown; the user's flags
                    // are unchanged, so the row still offers the same action.
                    Utilities.dismissDialog(dialog);
                    Utilities.showAlertDialog(mCtx, "", mCtx.getString(R.string.dialog_try_again),
                            mCtx.getString(R.string.ok), "", null, null, true);
                }
            });
        } else {
            try {
                BaseApi.getInstance(mCtx).inviteFriendViaEmail(userId, user.getEmail(), user.getName(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The message names the address the invitation went to.
                        String message = String.format(mCtx.getString(R.string.invite_email_sent), user.getEmail());

                        Utilities.showAlertDialog(mCtx, "", message, mCtx.getString(R.string.ok), "", null, null, false);

                        // The user is marked as a friend just as on the request path, so the
                        // button disappears even though only an email was sent.
                        user.setFriend(true);
                        notifyDataSetChanged();

                        Utilities.dismissDialog(dialog);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utilities.dismissDialog(dialog);
                        Utilities.showAlertDialog(mCtx, "", mCtx.getString(R.string.dialog_try_again),
                                mCtx.getString(R.string.ok), "", null, null, true);
                    }
                });
            } catch (JSONException e) {
                // A JSONException from building the email request closes the dialog with no alert,
                // and the row is left unchanged.
                Utilities.dismissDialog(dialog);
            }
        }
    }

    private class ViewHolder {
        UserImageWithTextView userImg;
        TextView userName;
        TextView inviteText;
        ImageView addBtn;
    }
}
