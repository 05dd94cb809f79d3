/*
 * Binds a list of MessageEntity objects to rows of a list view, in one of two fixed modes: sent
 * messages (the row names the recipient) or received messages (the row names the sender). getView
 * fills a recycled or newly inflated row through a ViewHolder, then attaches a CustomClickListener
 * and a gesture detector that both hold that row's message. Clicks either start other activities
 * or call the server through BaseApi. Marking as read always changes the entity locally first and
 * then sends the "read" status through deleteMessage. The delete option removes the entity from
 * the caller's list before telling the server. The isDoubleTap field is shared between each row's
 * touch listener and its gesture listener.
 */
package com.cyneren.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.cyneren.activities.ComposeMessageActivity;
import com.cyneren.activities.ConversationActivity;
import com.cyneren.activities.FriendProfileActivity;
import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.apis.BaseApi;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.UserImageWithTextView;
import com.jalvizo.imoji.sdk.Callback;
import com.jalvizo.imoji.sdk.Imoji;
import com.jalvizo.imoji.sdk.ImojiApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied, so the dialog's delete changes the caller's list directly;
	 * getCount treats a null list as empty, but getItem does not check for null.
	 */
	private List<MessageEntity> mMessages;
	private ImageLoader mImageLoader;

	/**
	 * Fixed for the adapter's life: true binds rows as sent messages, where the other party is the
	 * recipient; false binds them as received messages, where the other party is the sender.
	 */
	private boolean isSender;
	private boolean isConversation;
	/**
	 * One flag for all rows: each touch on a message text resets it, the gesture detector may set
	 * it within the same onTouchEvent call, and the touch listener then returns it.
	 */
	private boolean isDoubleTap;

	/**
	 * mOptions comes from the caller and is used for avatars; mImageOptions is built in the
	 * constructor and used for media thumbnails and YouTube previews.
	 */
	protected DisplayImageOptions mOptions;
	protected DisplayImageOptions mImageOptions;

	/**
	 * Caches the child views of one inflated row. It is stored as the row's tag, so a recycled row
	 * skips every findViewById lookup.
	 */
	private class ViewHolder {
		ImageView attachment;
		ImageView followerIc;
		ImageView futureIc;
		ImageView moreBtn;
		TextView message;
		TextView replyBtn;
		TextView postTime;
		TextView conversationBtn;
		TextView userName;
		TextView favBtn;
		TextView recipients;
		UserImageWithTextView userImg;
		WebView vineVideo;
		WebView loading;
		RelativeLayout imageLy;
		RelativeLayout youtubeLy;
		ImageView previewThumb;
	}

	/**
	 * A new instance is made on each bind, holding the message now shown in that row; onClick
	 * picks the action by the id of the clicked view.
	 */
	private class CustomClickListener implements View.OnClickListener {

		private MessageEntity mMessage;

		public CustomClickListener(MessageEntity message) {
			mMessage = message;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.message_conversation_btn:
				// The conversation is always with the other party: the recipient when listing sent
				// messages, otherwise the sender.
				String conversationFriendId = "";
				if (isSender)
					conversationFriendId = mMessage.getRecipientId();
				else
					conversationFriendId = mMessage.getSenderId();
				Intent i = new Intent(mActivity, ConversationActivity.class);
				i.putExtra(Constants.INTENT_CONVERSATION_FRIEND_ID,
						conversationFriendId);
				mActivity.startActivity(i);
				break;
			case R.id.message_user_name:
				String userId = "";
				if (isSender)
					userId = mMessage.getRecipientId();
				else
					userId = mMessage.getSenderId();
				Intent intent = null;
				// If the clicked user is the signed-in user, ProfileActivity opens with no extra;
				// any other id, including an empty one, opens FriendProfileActivity.
				String myId = CustomPreferences.getPreferences(
						Constants.PREF_USER_ID, "");
				if (myId != null && myId.equals(userId))
					intent = new Intent(mActivity, ProfileActivity.class);
				else {
					intent = new Intent(mActivity, FriendProfileActivity.class);
					intent.putExtra(Constants.INTENT_FRIEND_USER_ID, userId);
				}
				mActivity.startActivity(intent);
				break;
			case R.id.message_reply_btn:
				// Replying also marks the message read, locally and then on the server, before the
				// compose screen opens with the sender id to reply to.
				mMessage.setRead(true);
				deleteMessage(mMessage.getId(), "read");
				Intent compose = new Intent(mActivity,
						ComposeMessageActivity.class);
				compose.putExtra(Constants.INTENT_REPLY_ID,
						mMessage.getSenderId());
				mActivity.startActivity(compose);
				break;
			case R.id.message_fav_btn:
				doFavMessage(mMessage, (TextView) v);
				break;
			case R.id.message_more_btn:
				showMessageOptionsDialog(mActivity, mMessage);
				break;
			case R.id.message_media_img:
				startMediaReview(mMessage);
				break;
			// The attachment icon and the image thumbnail both open the media preview.
			case R.id.message_attach:
				startMediaReview(mMessage);
			default:
				break;
			}
		}
	}

	/**
	 * The image options built here show a default drawable while loading and a broken-image
	 * drawable for an empty URI or a failure, and decode as RGB_565.
	 */
	public MessagesAdapter(Activity activity, List<MessageEntity> messages,
			ImageLoader imageLoader, DisplayImageOptions options,
			boolean isSender, boolean isConversation) {

		mActivity = activity;
		this.isSender = isSender;
		mMessages = messages;
		this.isConversation = isConversation;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = imageLoader;
		mOptions = options;
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default_img)
				.showImageForEmptyUri(R.drawable.ic_image_broken)
				.showImageOnFail(R.drawable.ic_image_broken).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable across removals.
		return position;
	}

	/**
	 * Reuses convertView when the list supplies one, then resets or sets each view from the
	 * message, because a recycled row still shows the state of the message it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_message_item,
					parent, false);
			holder.userName = (TextView) convertView
					.findViewById(R.id.message_user_name);
			holder.postTime = (TextView) convertView
					.findViewById(R.id.message_posted_time);
			holder.message = (TextView) convertView
					.findViewById(R.id.message_message);
			holder.userImg = (UserImageWithTextView) convertView
					.findViewById(R.id.message_user_img);
			holder.replyBtn = (TextView) convertView
					.findViewById(R.id.message_reply_btn);
			holder.futureIc = (ImageView) convertView
					.findViewById(R.id.message_future_icon);
			holder.loading = (WebView) convertView
					.findViewById(R.id.message_image_loading);
			holder.imageLy = (RelativeLayout) convertView
					.findViewById(R.id.message_image_layout);
			holder.followerIc = (ImageView) convertView
					.findViewById(R.id.message_follower_ic);
			holder.recipients = (TextView) convertView
					.findViewById(R.id.message_recipients);
			holder.youtubeLy = (RelativeLayout) convertView
					.findViewById(R.id.message_youtube_ly);
			holder.favBtn = (TextView) convertView
					.findViewById(R.id.message_fav_btn);
			holder.conversationBtn = (TextView) convertView
					.findViewById(R.id.message_conversation_btn);
			holder.moreBtn = (ImageView) convertView
					.findViewById(R.id.message_more_btn);
			holder.vineVideo = (WebView) convertView
					.findViewById(R.id.message_vine_video);
			holder.previewThumb = (ImageView) convertView
					.findViewById(R.id.message_media_img);
			holder.attachment = (ImageView) convertView
					.findViewById(R.id.message_attach);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A new listener per bind makes sure clicks act on the message bound now, not on the
		// message the recycled row showed earlier.
		final MessageEntity message = (MessageEntity) getItem(position);
		CustomClickListener clickListener = new CustomClickListener(message);
		// In sender mode the options button is never shown, and in a conversation the conversation
		// button is hidden too.
		if (isSender) {
			holder.moreBtn.setVisibility(View.GONE);
			if (isConversation)
				holder.conversationBtn.setVisibility(View.GONE);
			// The recipient id "Followers" marks a message sent to all followers. It gets the
			// default avatar and a fixed display name, and its name label gets no profile click
			// listener (one left by a recycled row is dropped).
			if (message.getRecipientId().equals("Followers")) {
				holder.userImg.getImageView().setImageResource(
						R.drawable.ic_profile_default);
				message.setRecipientName("My Followers");
				holder.userName.setOnClickListener(null);
			} else {
				// The avatar URL is ApiConstants.URL_USER_IMAGE with the recipient id filled into
				// its format slot.
				String url = String.format(
						ApiConstants.URL_USER_IMAGE,
						message.getRecipientId());
				holder.userImg.displayImage(url, mImageLoader, mOptions);
				holder.userName.setOnClickListener(clickListener);
			}
			// The first character of the display name is the avatar text; an empty name shows a
			// blank.
			holder.userImg.setText(message.getRecipientName().equals("") ? ' ' : message.getRecipientName().charAt(0));
			holder.userName.setText(message.getRecipientName() + "  ");
			// A status of "delete" is shown the same way as a read message.
			if (message.isRead() || message.getStatus().equals("delete")) {
				holder.replyBtn.setText(mActivity
						.getString(R.string.message_read));
				holder.replyBtn
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_action_read, 0, 0, 0);
			} else {
				holder.replyBtn.setText(mActivity
						.getString(R.string.message_unread));
				holder.replyBtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_unread, 0, 0, 0);
			}
		} else {
			// Receiver mode: the avatar, name and initial come from the sender.
			String url = String.format(
					ApiConstants.URL_USER_IMAGE,
					message.getSenderId());
			holder.userImg.displayImage(url, mImageLoader, mOptions);
			holder.userName.setText(message.getSenderName());
			holder.userImg.setText(message.getSenderName().equals("") ? ' ' : message.getSenderName().charAt(0));
			// A recipient name of "Followers" marks a broadcast: it cannot be replied to and shows
			// the follower icon.
			if (message.getRecipientName().equals("Followers")) {
				holder.replyBtn.setVisibility(View.GONE);
				holder.followerIc.setVisibility(View.VISIBLE);
			} else {
				holder.followerIc.setVisibility(View.GONE);
				// One fixed sender name gets no reply button; every other sender does.
				if (message.getSenderName().equals("Team Futr"))
					holder.replyBtn.setVisibility(View.GONE);
				else
					holder.replyBtn.setVisibility(View.VISIBLE);
			}
			// Read/unread text colors
			if (message.isRead()) {

				holder.userName.setTextColor(mActivity.getResources().getColor(
						R.color.received_message_disable_text));
				holder.message.setTextColor(mActivity.getResources().getColor(
						R.color.received_message_disable_text));
			} else {
				holder.userName.setTextColor(mActivity.getResources().getColor(
						R.color.action_bar_bg));
				holder.message.setTextColor(mActivity.getResources().getColor(
						R.color.black));
			}
			// The future icon shows when the message was queued for a time later than it was
			// submitted.
			if (message.getSubmitted() < message.getQueueDate())
				holder.futureIc.setVisibility(View.VISIBLE);
			else
				holder.futureIc.setVisibility(View.GONE);

			// Check recipients
			int recipientsCount = message.getRecipients();
			// Counts the reader among the recipients: 3 recipients give "(to 2 others)", 2 give
			// "(to 1 other)", and 0 or 1 hide the label.
			if (recipientsCount < 2) {
				holder.recipients.setVisibility(View.GONE);
			} else {
				String recipientText = String.format("(to %s other%s)",
						recipientsCount - 1, recipientsCount == 2 ? "" : "s");
				holder.recipients.setVisibility(View.VISIBLE);
				holder.recipients.setText(recipientText);
			}

			holder.replyBtn.setOnClickListener(clickListener);
			holder.userName.setOnClickListener(clickListener);
			holder.moreBtn.setOnClickListener(clickListener);
			if (isConversation) {
				holder.moreBtn.setVisibility(View.GONE);
				holder.conversationBtn.setVisibility(View.GONE);
			}

		}
		// Both link previews are hidden first, so a recycled row never keeps a preview from its
		// earlier message.
		holder.youtubeLy.setVisibility(View.GONE);
		holder.vineVideo.setVisibility(View.GONE);
		// Message text with YouTube/Vine previews for its links
		if (message.getMessage() != null && !message.getMessage().equals("")) {
			holder.message.setText(message.getMessage());
			Linkify.addLinks(holder.message, Linkify.WEB_URLS);
			holder.message.setVisibility(View.VISIBLE);
			// Image messages get no link preview; otherwise a YouTube link is tried first, and a
			// Vine video only when getYoutubeLink reports no YouTube link.
			if (!message.getMediaType().equals("image")) {
				boolean isYouTube = Utilities.getYoutubeLink(mActivity,
						holder.message.getUrls(), mImageLoader, mImageOptions,
						holder.youtubeLy);
				if (!isYouTube) {
					Utilities.setVineVideo(holder.message.getUrls(),
							holder.vineVideo);
				}
			}
		} else {
			holder.message.setVisibility(View.GONE);
		}
		setFavView(message, holder.favBtn);
		// The shown time is measured from the queue date, not from the submit time.
		holder.postTime.setText(Utilities.getTimeAgo(message.getQueueDate()));
		// Marks whose media the thumbnail now shows, so a late Imoji lookup can tell it is stale.
		holder.previewThumb.setTag(message.getMediaId());
		// Stays 0 for image, imoji and unknown types, so setImageResource(0) after the switch
		// clears any icon a recycled row showed.
		int drawId = 0;
		switch (message.getMediaType()) {
		case "image":
			holder.loading
					.loadUrl("file:///android_asset/loading.html");
			holder.attachment.setVisibility(View.GONE);
			holder.imageLy.setVisibility(View.VISIBLE);

			// With no stored path, a download URL is built from the media id and the signed-in
			// user's id and token. It is saved on the entity, so later binds reuse it.
			if (message.getMediaPath() == null
					|| message.getMediaPath().equals("")) {
				String userId = CustomPreferences.getPreferences(
						Constants.PREF_USER_ID, "");
				String userToken = CustomPreferences.getPreferences(
						Constants.PREF_USER_TOKEN, "");
				String url = String
						.format("https://files.messaging.example/get-file.aspx?m=%s&f=%s&uid=%s&tkn=%s",
								message.getMediaId(), "image", userId, userToken);
				message.setMediaPath(url);
			}
			// A final copy for the listener; the listener toggles the loading view and the
			// thumbnail of this holder, even if the row has been rebound meanwhile.
			final ViewHolder imageHolder = holder;
			mImageLoader.displayImage(message.getMediaPath(),
					holder.previewThumb, mImageOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							imageHolder.loading.setVisibility(View.VISIBLE);
							imageHolder.previewThumb.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							imageHolder.loading.setVisibility(View.GONE);
							imageHolder.previewThumb.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							imageHolder.loading.setVisibility(View.GONE);
							imageHolder.previewThumb.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							imageHolder.loading.setVisibility(View.GONE);
							imageHolder.previewThumb.setVisibility(View.VISIBLE);
						}
					});

			break;
		case "video":
			holder.imageLy.setVisibility(View.GONE);
			drawId = R.drawable.ic_attach_video;
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "audio":
			holder.imageLy.setVisibility(View.GONE);
			drawId = R.drawable.ic_attach_voice;
			holder.attachment.setVisibility(View.VISIBLE);
			break;
		case "imoji":
			// The loader is shown at once, and getImojiById reveals the thumbnail only if its
			// lookup succeeds and the row still shows this media id.
			holder.attachment.setVisibility(View.GONE);
			holder.imageLy.setVisibility(View.VISIBLE);
			holder.loading.setVisibility(View.VISIBLE);
			holder.previewThumb.setVisibility(View.GONE);
			// Get Imoji object by ID
			getImojiById(message.getMediaId(), holder);
			break;
		default:
			holder.imageLy.setVisibility(View.GONE);
			holder.attachment.setVisibility(View.GONE);
			break;
		}
		holder.attachment.setImageResource(drawId);
		holder.favBtn.setOnClickListener(clickListener);
		holder.attachment.setOnClickListener(clickListener);
		holder.previewThumb.setOnClickListener(clickListener);
		holder.conversationBtn.setOnClickListener(clickListener);
		
		// A new detector per bind, tied to this message, so a single tap marks the right message
		// read.
		final GestureDetector gestureDetector = new GestureDetector(mActivity, new MessageTextGesture(message));
		holder.message.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume the touch only when it was a double tap
				isDoubleTap = false;
				gestureDetector.onTouchEvent(event);
				return isDoubleTap;
			}
		});

		return convertView;
	}

	/**
	 * A count above zero shows the number with the selected state, for example 3 gives "3"; zero
	 * or less shows the like label unselected.
	 */
	private void setFavView(final MessageEntity message, TextView favBtn) {
		if (message.getFavorite() > 0) {
			favBtn.setSelected(true);
			favBtn.setText(message.getFavorite() + "");
		} else {
			favBtn.setSelected(false);
			favBtn.setText(mActivity.getString(R.string.message_like));
		}
	}

	/**
	 * start preview media to of a message
	 * 
	 * @param message
	 */
	private void startMediaReview(MessageEntity message) {
		// Marks the message read on the server and locally, then opens the preview in review mode
		// with the media type lower-cased and the whole entity as an extra.
		deleteMessage(message.getId(), "read");
		message.setRead(true);
		Intent intent = new Intent(mActivity, MediaPreviewActivity.class);
		intent.putExtra(Constants.INTENT_IS_REVIEW_MEDIA, true);
		intent.putExtra(Constants.INTENT_COMPOSE_ATTACH, message
				.getMediaType().toLowerCase());
		intent.putExtra(Constants.INTENT_REVIEW_MEDIA_MESSAGE, message);
		mActivity.startActivity(intent);
	}

	/**
	 * Shows a full-screen, undimmed, transparent dialog with a delete option and, for unread
	 * messages only, a mark-as-read option.
	 */
	public void showMessageOptionsDialog(final Activity act,
			final MessageEntity message) {
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_choose_images);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		// The layout is shared with an image chooser, so its two buttons are found by those ids
		// and relabelled here.
		TextView deleteBtn = (TextView) dialog
				.findViewById(R.id.dialog_take_picture);
		TextView markAsReadBtn = (TextView) dialog
				.findViewById(R.id.dialog_choose_from_gallery);
		deleteBtn.setText(act.getString(R.string.delete_message));
		markAsReadBtn.setText(act.getString(R.string.mark_as_read));

		deleteBtn.setTextColor(mActivity.getResources().getColor(
				R.color.green_text));
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes and refreshes the list first, so the row disappears before the server
				// call is even sent.
				mMessages.remove(message);
				notifyDataSetChanged();
				deleteMessage(message.getId(), "delete");
				dialog.dismiss();
			}
		});

		// For a read message the second button and its separator are hidden, leaving delete alone.
		if (!message.isRead()) {
			markAsReadBtn.setTextColor(mActivity.getResources().getColor(
					R.color.green_text));
			markAsReadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					message.setRead(true);
					notifyDataSetChanged();
					deleteMessage(message.getId(), "read");
					dialog.dismiss();
				}
			});
		} else {
			View separator = dialog.findViewById(R.id.dialog_separator);
			separator.setVisibility(View.GONE);
			markAsReadBtn.setVisibility(View.GONE);
		}

		dialog.show();
	}

	/**
	 * Update a message's status on the server
	 * 
	 * @param messageId
	 * @param status
	 *            : "delete" or "read"
	 */
	private void deleteMessage(String messageId, String status) {
		// Sends the given status, "delete" or "read", for one message, using the stored user id
		// and token. Callers update the local entity themselves, and neither callback here acts on
		// the reply.
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID,
				"");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN,
				"");
		BaseApi.getInstance(mActivity).deleteMessage(userId, tkn, messageId,
				status, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Fav a message
	 * 
	 * @param message
	 * @param view
	 */
	private void doFavMessage(final MessageEntity message, final TextView view) {
		// Sends a like with the user's id, token and "first last" display name built from stored
		// preferences. A successful reply updates the entity's count and redraws the given button.
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID,
				"");
		String tkn = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN,
				"");
		String lastName = CustomPreferences.getPreferences(
				Constants.PREF_USER_LAST_NAME, "");
		String firstName = CustomPreferences.getPreferences(
				Constants.PREF_USER_FIRST_NAME, "");
		String userName = String.format("%s %s", firstName, lastName);
		BaseApi.getInstance(mActivity).doFavMessage(userId, tkn,
				message.getId(), userName, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// If the response can't be parsed, result stays the current like count.
						// Otherwise "result" becomes the new like count.
						int result = message.getFavorite();
						try {
							JSONObject json = new JSONObject(response);
							result = json.getInt("result");
						} catch (JSONException e) {
						}
						message.setFavorite(result);
						setFavView(message, view);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
	
	/**
	 * Only the first returned Imoji is used. An empty result or a failure leaves the views as the
	 * caller set them: loader shown, thumbnail hidden. A row rebound meanwhile is left as it is.
	 */
	private void getImojiById(final String id, final ViewHolder holder) {
		// The API takes a list, so the single id is wrapped in one.
		List<String> ids = new ArrayList<String>();
		ids.add(id);
		ImojiApi.with(mActivity).getImojisById(ids, new Callback<List<Imoji>, String>() {
			@Override
			public void onSuccess(List<Imoji> imojis) {
				// The thumbnail's tag was set to the bound media id in getView; a mismatch means
				// the row was recycled for another message while the lookup ran.
				if (imojis != null && imojis.size() > 0 && id.equals(holder.previewThumb.getTag())) {
					ImojiApi.with(mActivity)
							.loadThumb(imojis.get(0), null)
							.placeholder(R.drawable.ic_default_img)
							.into(holder.previewThumb, new com.squareup.picasso.Callback() {
								@Override
								public void onSuccess() {
									// Success and error both swap the loader for the thumbnail; on
									// error the thumbnail keeps the placeholder.
									holder.loading.setVisibility(View.GONE);
									holder.previewThumb.setVisibility(View.VISIBLE);
								}
	
								@Override
								public void onError() {
									holder.loading.setVisibility(View.GONE);
									holder.previewThumb.setVisibility(View.VISIBLE);
								}
							});
				}
			}
	
			@Override
			public void onFailure(String error) {}
		});
	}
	
	/**
	 * Listens to gestures on one row's message text: a confirmed single tap marks a received
	 * message read, and a double tap sets the shared flag so the touch is consumed.
	 */
	private class MessageTextGesture extends GestureDetector.SimpleOnGestureListener {
		private MessageEntity mMessage;
		
		private MessageTextGesture(MessageEntity message) {
			mMessage = message;
		}
		
		/**
		 * The detector confirms a single tap only after the double-tap timeout has passed, so a
		 * double tap never marks the message read. In sender mode nothing happens.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			//Mark as read
			if (!isSender && !mMessage.isRead()) {
				mMessage.setRead(true);
				notifyDataSetChanged();
				deleteMessage(mMessage.getId(), "read");
			} 
			return super.onSingleTapConfirmed(e);
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			isDoubleTap = true;
			return true;
		}
		
		/**
		 * onDoubleTapEvent is called for the down, move and up events of the second tap, and
		 * onDoubleTap for its first down, so every touch event of the double tap is consumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			isDoubleTap = true;
			return true;
		}
	}
}
