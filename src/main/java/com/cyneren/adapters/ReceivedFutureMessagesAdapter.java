/*
 * Binds messages the user has received but cannot view yet to read-only rows. Each row shows the
 * sender's name and initial, an optional teaser, the date the message becomes viewable with the
 * time remaining, a grey icon for the media type, and the sender's avatar. The adapter sets no
 * click handlers and never changes the list.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneren.constants.ApiConstants;
import com.cyneren.R;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceivedFutureMessagesAdapter extends BaseAdapter {

	private List<MessageEntity> mMessages;
	private LayoutInflater mInflater;
	protected DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	
	public ReceivedFutureMessagesAdapter(Context context, List<MessageEntity> messages, ImageLoader imageLoader, DisplayImageOptions options) {
		mMessages = messages;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOptions = options;
		mImageLoader = imageLoader;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows.
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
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
			convertView = mInflater.inflate(R.layout.layout_received_future_messages_item, parent, false);
			holder.userName = (TextView)convertView.findViewById(R.id.received_future_user_name);
			holder.mediaIcon = (ImageView)convertView.findViewById(R.id.received_future_media_icon);
			holder.timeToView = (TextView)convertView.findViewById(R.id.received_future_view_in_time);
			holder.profileImg = (UserImageWithTextView)convertView.findViewById(R.id.received_future_profile_img);
			holder.teaser = (TextView)convertView.findViewById(R.id.received_future_teaser);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		MessageEntity message = (MessageEntity)getItem(position);
		// One Date from the queue timestamp drives both the printed date and the remaining-time
		// text.
		Date date = new Date(message.getQueueDate());
		String dateStr = new SimpleDateFormat("d MMM yyyy", Locale.US).format(date);

		holder.userName.setText(message.getSenderName());
		// An empty teaser hides its view. Visibility is set in both branches because rows are
		// recycled.
		if(message.getTeaser().equals("")) {
			holder.teaser.setVisibility(View.GONE);
		} else {
			holder.teaser.setVisibility(View.VISIBLE);
			holder.teaser.setText(message.getTeaser());
		}
		// The date pattern is formatted with Locale.US, so month names are English whatever the
		// device language.
		holder.timeToView.setText(String.format("can be viewed at %s - in %s", dateStr, Utilities.getRemainTime(date)));
		// An empty name shows a blank initial, since charAt(0) on an empty string throws.
		holder.profileImg.setText(message.getSenderName().equals("") ? ' ' : message.getSenderName().charAt(0));
		// The icon is made visible before the switch because the default branch hides it and a
		// recycled row may still be hidden.
		holder.mediaIcon.setVisibility(View.VISIBLE);
		switch(message.getMediaType()) {
		case "image":
			holder.mediaIcon.setImageResource(R.drawable.ic_media_image_gray);
			break;
		case "video":
			holder.mediaIcon.setImageResource(R.drawable.ic_media_video_gray);
			break;
		case "audio":
			holder.mediaIcon.setImageResource(R.drawable.ic_media_audio_gray);
			break;
		default:
			holder.mediaIcon.setVisibility(View.GONE);
			break;
		}
		
		// The avatar URL comes from the sender id formatted into the user-image URL pattern.
		holder.profileImg.displayImage(String.format(ApiConstants.URL_USER_IMAGE, message.getSenderId()), mImageLoader, mOptions);
		return convertView;
		
	}
	
	/**
	 * Per-row cache of child views, kept in the row's tag.
	 */
	private class ViewHolder {
		TextView userName;
		ImageView mediaIcon;
		TextView timeToView;
		UserImageWithTextView profileImg;
		TextView teaser;
	}
}
