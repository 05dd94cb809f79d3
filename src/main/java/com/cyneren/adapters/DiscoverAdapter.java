package com.cyneren.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.R;
import com.cyneren.activities.FriendProfileActivity;
import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.apis.BaseApi;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the rows of a message feed: sender avatar and name, time ago, linkified text with YouTube
 * or Vine embeds, a like button, and per media type either an inline image preview or an
 * attachment icon. Each bind creates a click listener that holds that row's message and routes
 * taps to the profile screen, the media preview, or a like request. The like request goes to the
 * server and re-renders the button from the returned count. The isDoubleTap field is shared by
 * every row's touch listener and by the gesture detector, which decides whether a touch on the
 * text is consumed.
 */
public class DiscoverAdapter extends BaseAdapter {
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<MessageEntity> mMessages;
	private ImageLoader mImageLoader;
	/**
	 * Options passed to the avatar view; supplied by the caller.
	 */
	protected DisplayImageOptions mOptions;
	/**
	 * Options for media thumbnails and YouTube previews: placeholder while loading, broken-image
	 * icon for an empty URI or a failure, memory and disk caching, and RGB_565 to halve bitmap
	 * memory.
	 */
	protected DisplayImageOptions mImageOptions;
	/**
	 * Reset on every touch event and set by the gesture listener during the same event. The touch
	 * listener returns it, so only double-tap events are consumed.
	 */
	private boolean isDoubleTap;
	
	public DiscoverAdapter(Activity activity, List<MessageEntity> messages, ImageLoader imageLoader, DisplayImageOptions options) {
		this.mActivity = activity;
		this.mMessages = messages;
		this.mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mImageLoader = imageLoader;
		this.mOptions = options;
		this.mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default_img)
		.showImageForEmptyUri(R.drawable.ic_image_broken)
		.showImageOnFail(R.drawable.ic_image_broken)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	public int getCount() {
		return mMessages != null ? mMessages.size() : 0;
	}

	public Object getItem(int position) {
		return mMessages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_discover_item, parent, false);
			holder.userName = (TextView)convertView.findViewById(R.id.message_user_name);
			holder.postTime = (TextView)convertView.findViewById(R.id.message_posted_time);
			holder.message = (TextView)convertView.findViewById(R.id.message_message);
			holder.userImg = (UserImageWithTextView)convertView.findViewById(R.id.message_user_img);
			holder.loading = (WebView)convertView.findViewById(R.id.message_image_loading);
			holder.imageLy = (RelativeLayout)convertView.findViewById(R.id.message_image_layout);
			holder.youtubeLy = (RelativeLayout)convertView.findViewById(R.id.message_youtube_ly);
			holder.favBtn = (TextView)convertView.findViewById(R.id.message_fav_btn);
			holder.vineVideo = (WebView)convertView.findViewById(R.id.message_vine_video);
			holder.previewThumb = (ImageView)convertView.findViewById(R.id.message_media_img);
			holder.attachment = (ImageView)convertView.findViewById(R.id.message_attach);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		MessageEntity message = (MessageEntity)getItem(position);
		CustomClickListener clickListener = new CustomClickListener(message);
		//start to set message content
		String userImageUrl = String.format(ApiConstants.URL_USER_IMAGE, message.getSenderId());
		holder.userImg.displayImage(userImageUrl, mImageLoader, mOptions);
		holder.userName.setText(message.getSenderName());
		// An empty sender name gives a blank initial instead of calling charAt(0) on an empty
		// string.
		holder.userImg.setText(message.getSenderName().equals("") ? ' ' : message.getSenderName().charAt(0));
		// Both video containers are hidden up front so a recycled row does not carry over the
		// previous message's embed before the link checks below run.
		holder.youtubeLy.setVisibility(View.GONE);
		holder.vineVideo.setVisibility(View.GONE);
		if (message.getMessage() != null && ! message.getMessage().equals("")) {
			holder.message.setText(message.getMessage());
			Linkify.addLinks(holder.message, Linkify.WEB_URLS);
			holder.message.setVisibility(View.VISIBLE);
			// Image messages skip link embedding. For other messages Vine is tried only when no
			// YouTube link was handled, so at most one embed path runs.
			if (! message.getMediaType().equals("image")) {//判断如果是Image就不处理Youtube的操作
				boolean isYouTube = Utilities.getYoutubeLink(mActivity, holder.message.getUrls(), mImageLoader, mImageOptions, holder.youtubeLy);
				if (! isYouTube) {//判断如果不是YouTube才做判断是否为Vine的视频
					Utilities.setVineVideo(holder.message.getUrls(), holder.vineVideo);
				}
			}
		}else {
			holder.message.setVisibility(View.GONE);
		}
		setFavView(message, holder.favBtn);
		holder.postTime.setText(Utilities.getTimeAgo(message.getQueueDate()));
		// Stays 0 for image and unknown media types, where the attachment view is hidden anyway.
		int drawableId = 0;
		switch (message.getMediaType()) {
		case "video":
			holder.imageLy.setVisibility(View.GONE);
			drawableId = R.drawable.ic_attach_video;
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "audio":
			holder.imageLy.setVisibility(View.GONE);
			drawableId = R.drawable.ic_attach_voice;
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "image":
			// The loading WebView shows a local animated page while the thumbnail downloads.
			holder.loading.loadUrl("file:///android_asset/loading.html");
			holder.attachment.setVisibility(View.GONE);
			holder.imageLy.setVisibility(View.VISIBLE);
			// With no stored path, a file-service URL is built from the media id, the fixed type
			// "image" and the saved user id and token. It is written back into the message so
			// later binds reuse it.
			if (message.getMediaPath() == null || message.getMediaPath().equals("")){//no path yet, load the image from the file service
				String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
				String userToken = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
				String url = String.format("https://service.mediahost.example/get-file.aspx?m=%s&f=%s&uid=%s&tkn=%s", message.getMediaId(), "image", userId, userToken);
				message.setMediaPath(url);
			}
			// The callbacks toggle between the loading page and the thumbnail. Every end state
			// (complete, failed, cancelled) shows the thumbnail, which then holds either the image
			// or the broken-image placeholder.
			mImageLoader.displayImage(message.getMediaPath(), holder.previewThumb, mImageOptions, new ImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
					holder.loading.setVisibility(View.VISIBLE);
					holder.previewThumb.setVisibility(View.GONE);
				}
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
				public void onLoadingCancelled(String imageUri, View view) {
					holder.loading.setVisibility(View.GONE);
					holder.previewThumb.setVisibility(View.VISIBLE);
				}
			});
			break;
		default:
			holder.imageLy.setVisibility(View.GONE);
			holder.attachment.setVisibility(View.GONE);
			break;
		}
		holder.attachment.setImageResource(drawableId);
		//set click listener
		holder.favBtn.setOnClickListener(clickListener);
		holder.userName.setOnClickListener(clickListener);
		holder.attachment.setOnClickListener(clickListener);
		holder.previewThumb.setOnClickListener(clickListener);
		// A fresh detector per bind watches the message text. Returning false for other touches
		// lets the TextView still handle link taps and scrolling.
		final GestureDetector gestureDetector = new GestureDetector(mActivity, new MessageTextGesture());
		holder.message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isDoubleTap = false;
				gestureDetector.onTouchEvent(event);
				return isDoubleTap;
			}
		});
		return convertView;
	}
	
	private class ViewHolder {
		TextView userName;
		TextView postTime;
		TextView message;
		UserImageWithTextView userImg;
		WebView loading;
		RelativeLayout imageLy;
		RelativeLayout youtubeLy;
		TextView favBtn;
		WebView vineVideo;
		ImageView previewThumb;
		ImageView attachment;
	}
	
	/**
	 * Holds the message of the row it was created for; one view id maps to each action.
	 */
	private class CustomClickListener implements View.OnClickListener {

		private MessageEntity mMessage;
		
		public CustomClickListener(MessageEntity message) {
			this.mMessage = message;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.message_media_img:
			case R.id.message_attach:
				startMediaReview(mMessage);
				break;
			case R.id.message_user_name:
				Intent intent = new Intent(mActivity, FriendProfileActivity.class);
				intent.putExtra(Constants.INTENT_FRIEND_USER_ID, mMessage.getSenderId());
				mActivity.startActivity(intent);
				break;
			case R.id.message_fav_btn:
				// The tapped view is passed on so the like count can be redrawn on that button
				// when the server replies.
				doFavMessage(mMessage, (TextView)v);
				break;
			}
		}
	}
	
	private void setFavView(MessageEntity message, TextView v) {
		// A positive count shows as a number with the button selected, e.g. 3 shows "3". Zero or
		// negative shows the "like" label unselected.
		if (message.getFavorite() > 0) {
			v.setSelected(true);
			v.setText(message.getFavorite() + "");
		}else {
			v.setSelected(false);
			v.setText(mActivity.getString(R.string.message_like));
		}
	}
	
	private void startMediaReview(MessageEntity message) {
		// Marks the message read on the local object before opening the preview. The media type is
		// lowercased for the intent extra, while the switch in getView matches exact lowercase
		// values.
		message.setRead(true);
		Intent intent = new Intent(mActivity, MediaPreviewActivity.class);
		intent.putExtra(Constants.INTENT_IS_REVIEW_MEDIA, true);
		intent.putExtra(Constants.INTENT_COMPOSE_ATTACH, message.getMediaType().toLowerCase());
		intent.putExtra(Constants.INTENT_REVIEW_MEDIA_MESSAGE, message);
		mActivity.startActivity(intent);
	}
	
	private class MessageTextGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			isDoubleTap = true;
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			isDoubleTap = true;
			return true;
		}
	}
	
	/**
	 * Sends a like for the message as the stored user, with the display name built as "first
	 * last". On success it stores the count from the response on the message and redraws the
	 * button. Failures are ignored, leaving the button as it was.
	 */
	private void doFavMessage(final MessageEntity message, final TextView v) {
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		String lastName = CustomPreferences.getPreferences(Constants.PREF_USER_LAST_NAME, "");
		String firstName = CustomPreferences.getPreferences(Constants.PREF_USER_FIRST_NAME, "");
		String userName = String.format("%s %s", firstName, lastName);
		BaseApi.getInstance(mActivity).doFavMessage(userId, tkn, message.getId(), userName, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				int favNum = message.getFavorite();
				try {
					JSONObject json = new JSONObject(response);
					// If the response is not JSON with an integer "result", favNum stays the
					// current like count.
					favNum = json.getInt("result");
				} catch (JSONException e) {}
				message.setFavorite(favNum);
				setFavView(message, v);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		});
	}

}
