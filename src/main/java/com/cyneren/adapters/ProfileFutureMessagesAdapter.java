/*
 * Binds a caller-supplied list of scheduled outgoing messages to list rows, each showing the
 * recipient, a countdown and send date and time, optional linkified text, and an image preview or
 * an audio/video icon. getView fills a row through its cached ViewHolder and wires the click
 * handlers. Tapping the edit area overlays a back panel with delete and cancel. Delete takes the
 * message out of the shared list at once and then calls deleteMessage, whose error callback puts
 * it back at its old index. The list is the caller's object, so every removal and re-insertion
 * changes the caller's copy too.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.R;
import com.cyneren.activities.FriendProfileActivity;
import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.apis.BaseApi;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileFutureMessagesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The caller's list, changed in place by the delete handler and by deleteMessage's error path;
	 * the adapter refreshes itself after each change.
	 */
	private List<MessageEntity> mMessages;
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Display options supplied by the caller, used only for recipient avatars.
	 */
	protected DisplayImageOptions mOptions;
	protected DisplayImageOptions mImageOptions;

	public ProfileFutureMessagesAdapter(Context context, List<MessageEntity> messages, ImageLoader imageLoader, DisplayImageOptions options) {
		mContext = context;
		mMessages = messages;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = imageLoader;
		mOptions = options;
		// Options for media preview thumbnails: a placeholder while loading, a broken-image
		// drawable for an empty URI or a failed load, caching in memory and on disk, and RGB_565,
		// which uses 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default_img)
		.showImageForEmptyUri(R.drawable.ic_image_broken)
		.showImageOnFail(R.drawable.ic_image_broken)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows, so the list view never asks getItem for a position.
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different message once an earlier row
		// is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run only when a row is first inflated; recycled rows reuse the holder stored in
		// their tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_profile_future_message_item, parent, false);
			holder.userName = (TextView)convertView.findViewById(R.id.profile_future_message_name);
			holder.sendDay = (TextView)convertView.findViewById(R.id.profile_future_message_days);
			holder.message = (TextView)convertView.findViewById(R.id.profile_future_message);
			holder.userImg = (UserImageWithTextView)convertView.findViewById(R.id.profile_future_message_user_img);
			holder.sendTime = (TextView) convertView.findViewById(R.id.profile_future_message_send_time);
			holder.editLayout = (LinearLayout) convertView.findViewById(R.id.profile_future_message_edit_layout);
			holder.frontLayout = (RelativeLayout) convertView.findViewById(R.id.profile_future_message_front_ly);
			holder.backLayout = (LinearLayout)convertView.findViewById(R.id.profile_future_message_back_ly);
			holder.loading = (WebView)convertView.findViewById(R.id.profile_future_message_image_loading);
			holder.imageLy = (RelativeLayout)convertView.findViewById(R.id.profile_future_message_image_layout);
			holder.previewThumb = (ImageView)convertView.findViewById(R.id.profile_future_message_media_img);
			holder.attachment = (ImageView)convertView.findViewById(R.id.profile_future_message_attach);
			holder.delete = (TextView)convertView.findViewById(R.id.profile_future_message_delete);
			holder.cancel = (TextView)convertView.findViewById(R.id.profile_future_message_cancel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// A recycled row may still have its delete panel open from the message it showed before,
		// so the panel is hidden on every bind.
		holder.backLayout.setVisibility(View.GONE);
		final MessageEntity messageEntity = (MessageEntity)getItem(position);
		
		// Convert time to Date string
		String dateStr = new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(messageEntity.getQueueDate()));
		String timeStr = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(messageEntity.getQueueDate()));
		
		// The same queue timestamp gives both the absolute date and time and this remaining-time
		// text.
		String days = Utilities.getRemainTime(new Date(messageEntity.getQueueDate()));
		holder.sendDay.setText(String.format("in %s", days));

		// A recipient id of "Followers" stands for the user's followers as a group. The entity's
		// name is overwritten here so the label below reads "to My Followers", and the avatar is a
		// fixed drawable instead of a remote image.
		if(messageEntity.getRecipientId().equals("Followers")) {
			holder.userImg.getImageView().setImageResource(R.drawable.ic_profile_default);
			messageEntity.setRecipientName("My Followers");
			// Drop a profile listener left over from a recycled row
			holder.userName.setOnClickListener(null);
		} else {
			// The recipient id is formatted into the user-image URL pattern to fetch the avatar.
			String userImageUrl = String.format(ApiConstants.URL_USER_IMAGE, messageEntity.getRecipientId());
			holder.userImg.displayImage(userImageUrl, mImageLoader, mOptions);
			holder.userName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i;
					// The stored user id (empty when none is stored) decides whether the name
					// opens the user's own profile or a friend profile that carries the recipient
					// id.
					String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
					if(userId.equals(messageEntity.getRecipientId())) {
						i = new Intent(mContext, ProfileActivity.class);
					} else {
						i = new Intent(mContext, FriendProfileActivity.class);
						i.putExtra(Constants.INTENT_FRIEND_USER_ID, messageEntity.getRecipientId());
					}
					mContext.startActivity(i);
				}
				
			});
		}
		
		holder.userName.setText("to " + messageEntity.getRecipientName());
		// The first letter of the name is shown as text on the avatar view, a blank for no name.
		holder.userImg.setText(messageEntity.getRecipientName().equals("") ? ' ' : messageEntity.getRecipientName().charAt(0));
		holder.sendTime.setText(String.format("%s at %s", dateStr, timeStr));

		// A null or empty body hides the text view. The else branch sets it visible again because
		// a recycled row may have hidden it.
		if(messageEntity.getMessage() == null || messageEntity.getMessage().equals("")) {
			holder.message.setVisibility(View.GONE);
		} else {
			holder.message.setText(messageEntity.getMessage());
			holder.message.setVisibility(View.VISIBLE);
			// Linkify runs after setText because it adds spans to whatever text the view holds at
			// that moment.
			Linkify.addLinks(holder.message, Linkify.WEB_URLS);
		}
		
		// Only audio and video change this value. For images and other types it stays 0, and the
		// attachment icon is hidden in those branches anyway.
		int resId = 0;
		switch(messageEntity.getMediaType()) {
		case "audio":
			holder.imageLy.setVisibility(View.GONE);
			resId = R.drawable.ic_attach_voice;
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "video":
			resId = R.drawable.ic_attach_video;
			holder.imageLy.setVisibility(View.GONE);
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "image":
			// The loading animation comes from a local asset page and is reloaded on each bind of
			// an image row.
			holder.loading.loadUrl("file:///android_asset/loading.html");
			holder.attachment.setVisibility(View.GONE);
			holder.imageLy.setVisibility(View.VISIBLE);
			// With no stored path, a streaming URL is built from the media id, the "image" type
			// and the stored user id and token. It is written back into the entity, so later binds
			// and the preview screen reuse it.
			if(messageEntity.getMediaPath() == null || messageEntity.getMediaPath().equals("")) {
				String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
				String userToken = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
				String streamUrl = String.format("https://service.sample.example/get-file.aspx?m=%s&f=%s&uid=%s&tkn=%s", messageEntity.getMediaId(), "image", userId, userToken);
				messageEntity.setMediaPath(streamUrl);
			}
			// The callbacks swap the loading view and the thumbnail. The loading view shows only
			// while the fetch runs; completion, failure and cancellation all show the thumbnail
			// again, and on failure it holds the broken-image drawable from the options.
			mImageLoader.displayImage(messageEntity.getMediaPath(), holder.previewThumb, mImageOptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.loading.setVisibility(View.VISIBLE);
					holder.previewThumb.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
			});
			break;
		default:
			holder.attachment.setVisibility(View.GONE);
			holder.imageLy.setVisibility(View.GONE);
			break;
		}
		holder.attachment.setImageResource(resId);
		// The thumbnail and the attachment icon open the same preview. The one that is hidden for
		// the current media type still gets a listener, but it cannot be tapped.
		holder.previewThumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startMediaReview(messageEntity);
			}
		});
		holder.attachment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startMediaReview(messageEntity);
			}
		});
		
		holder.editLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back panel takes the front layout's current measured height and the full
				// width, so it covers the row exactly. This works because the row has already been
				// laid out by the time it is clicked.
				int height = holder.frontLayout.getHeight();
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				holder.backLayout.setLayoutParams(param);
				holder.backLayout.setVisibility(View.VISIBLE);
			}
		});
		
		holder.cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				holder.backLayout.setVisibility(View.GONE);
			}
		});
		
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row leaves the list and the view refreshes before the server request is
				// sent; a failed request puts it back in its place.
				int index = mMessages.indexOf(messageEntity);
				// Removal by object drops the first element equal to this entity, matching the
				// index found by indexOf just before.
				mMessages.remove(messageEntity);
				notifyDataSetChanged();
				deleteMessage(messageEntity, index);
			}
		});
		return convertView;
	}
	
	/**
	 * Opens the preview screen in review mode for the message's media.
	 */
	private void startMediaReview(MessageEntity message) {
		Intent i = new Intent(mContext, MediaPreviewActivity.class);
		i.putExtra(Constants.INTENT_IS_REVIEW_MEDIA, true);
		// The media type is passed in lower case.
		i.putExtra(Constants.INTENT_COMPOSE_ATTACH, message.getMediaType().toLowerCase());
		// The entity itself travels as an extra, so MessageEntity must be Serializable or
		// Parcelable for this overload to compile.
		i.putExtra(Constants.INTENT_REVIEW_MEDIA_MESSAGE, message);
		mContext.startActivity(i);
	}
	
	/**
	 * Sends the delete with the stored user id and token. On success the list stays as already
	 * updated; on failure the message goes back at its index and the user is told.
	 */
	private void deleteMessage(final MessageEntity message, final int index) {
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		BaseApi.getInstance(mContext).deleteFutureMessage(userId, tkn, message.getId(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The list may have shrunk while the request was pending, so the index is capped
				// at the current size. For example, index 5 with only 3 messages left inserts the
				// message at position 3, the end of the list.
				mMessages.add(Math.min(index, mMessages.size()), message);
				notifyDataSetChanged();
				Utilities.showAlertDialog(mContext, "", mContext.getString(R.string.dialog_try_again), mContext.getString(R.string.ok), "", null, null, true);
			}
		});
	}
	
	/**
	 * Per-row cache of child views, stored as the row's tag so that findViewById runs once per
	 * inflated row.
	 */
	private class ViewHolder {
		TextView userName;
		TextView message;
		TextView sendDay;
		UserImageWithTextView userImg;
		TextView sendTime;
		LinearLayout editLayout;
		RelativeLayout frontLayout;
		LinearLayout backLayout;
		WebView loading;
		RelativeLayout imageLy;
		ImageView previewThumb;
		ImageView attachment;
		TextView delete;
		TextView cancel;
	}
}
