/*
 * Lets the user compose a message with text, an optional teaser, at most one attachment (an image
 * or video from the capture screen, a recorded audio clip, or an imoji) and a send time. The
 * selected state of the four attach buttons records which attachment is chosen, and view tags
 * carry its path, the Imoji object, the chosen Date and the elapsed-time counters. displayLayout
 * switches among the send button, the record panel and the review panel, always stopping playback
 * and recording first. The next menu item checks file size, then continueMessage either sends a
 * reply directly or hands every field to SelectFriendsActivity. Audio recording and playback each
 * drive a one-second Timer stored in the same field.
 */
package com.cyneren.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyneren.R;
import com.cyneren.adapters.ImojiAdapter;
import com.cyneren.constants.Constants;
import com.cyneren.utilities.ComposeMessageCommonCode;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.jalvizo.imoji.sdk.Callback;
import com.jalvizo.imoji.sdk.Imoji;
import com.jalvizo.imoji.sdk.ImojiApi;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ComposeMessageActivity extends BaseActivity {
	private EditText mTeaserEdt;
	private TextView mScheduleBtn;
	private View mSeparate;
	private EditText mMessageEdt;
	private LinearLayout mAudioOptionsLayout;
	private ImageView mReviewPlayBtn;
	private ImageView mAttachVideoBtn;
	private ImageView mAttachAudioBtn;
	private TextView mHoldToRecord;
	private SeekBar mAudioSeekBar;
	private TextView mAudioReviewTime;
	private TextView mSendBtn;
	private ImageView mAttachImageBtn;
	private ImageView mStartAudioBtn;
	private TextView mAudioRecordBtn;
	private ImageView mReviewImg;
	private ImageView mImojiBtn;
	/**
	 * Featured imojis are cached here after the first fetch; a null or empty list makes the imoji
	 * button fetch again instead of opening the picker.
	 */
	private List<Imoji> mImojis;

	/**
	 * Read by getDataResult to decide whether a returned capture result is stored as a video or as
	 * an image.
	 */
	public static boolean isRecordVideo;
	/**
	 * Either the literal "now" or a formatted future date; it is passed on unchanged as the queue
	 * date of the message.
	 */
	private String mQueueDateStr;
	private RelativeLayout mReviewLayout;
	private RelativeLayout mRecordLayout;
	/**
	 * A non-empty value makes continueMessage send the message as a reply instead of opening
	 * friend selection.
	 */
	private String mReplyId;

	/**
	 * Shared by displayRecordTime and displayAudioTime: each replaces it with a new Timer, and
	 * stopAudio and stopRecording both cancel whichever Timer it holds at that moment.
	 */
	private Timer mRecordTimer;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;

	@Override
	protected int addLayoutView() {
		return R.layout.activity_compose_message;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		mQueueDateStr = "now";
		mReplyId = getIntent().getStringExtra(Constants.INTENT_REPLY_ID);

		mSeparate = findViewById(R.id.compose_message_separate);
		mMessageEdt = (EditText) findViewById(R.id.compose_message_edt);
		mImojiBtn = (ImageView) findViewById(R.id.compose_attach_imoji);
		mAudioSeekBar = (SeekBar) findViewById(R.id.review_audio_seek_bar);
		mAudioReviewTime = (TextView) findViewById(R.id.review_audio_time);
		mAudioRecordBtn = (TextView) findViewById(R.id.compose_record_btn);
		mTeaserEdt = (EditText) findViewById(R.id.compose_message_teaser_edt);
		mAttachAudioBtn = (ImageView) findViewById(R.id.compose_attach_audio);
		mAttachVideoBtn = (ImageView) findViewById(R.id.compose_attach_video);
		mAttachImageBtn = (ImageView) findViewById(R.id.compose_attach_image);
		mStartAudioBtn = (ImageView) findViewById(R.id.review_audio_play_btn);
		mScheduleBtn = (TextView) findViewById(R.id.compose_message_schedule_btn);
		TextView audioUseBtn = (TextView) findViewById(R.id.compose_audio_use_btn);
		mHoldToRecord = (TextView) findViewById(R.id.compose_record_hold_to_record);
		TextView audioPreviewBtn = (TextView) findViewById(R.id.compose_audio_preview_btn);
		mSendBtn = (TextView) findViewById(R.id.compose_message_continue_btn);
		mRecordLayout = (RelativeLayout) findViewById(R.id.compose_record_layout);
		mAudioOptionsLayout = (LinearLayout) findViewById(R.id.compose_preview_layout);
		mReviewLayout = (RelativeLayout) findViewById(R.id.compose_media_review_layout);
		mReviewImg = (ImageView) findViewById(R.id.review_media_img);
		mReviewPlayBtn = (ImageView) findViewById(R.id.review_media_play_btn);
		TextView deleteAttachBtn = (TextView) findViewById(R.id.compose_review_media_remove);
		TextView changeAttachBtn = (TextView) findViewById(R.id.compose_review_media_change);

		// The image tag starts as an empty string while the video tag starts null; the path check
		// in onOptionsItemSelected treats both the same way.
		mAttachImageBtn.setTag("");
		mImojiBtn.setOnClickListener(this);
		mReviewImg.setOnClickListener(this);
		audioUseBtn.setOnClickListener(this);
		mScheduleBtn.setOnClickListener(this);
		mStartAudioBtn.setOnClickListener(this);
		changeAttachBtn.setOnClickListener(this);
		mAudioRecordBtn.setOnClickListener(this);
		deleteAttachBtn.setOnClickListener(this);
		mAttachVideoBtn.setOnClickListener(this);
		mAttachImageBtn.setOnClickListener(this);
		mAttachAudioBtn.setOnClickListener(this);
		audioPreviewBtn.setOnClickListener(this);

		// The three fixed media names are passed to createFile with true here and in
		// startRecording, while the places that only read a path back call it with false.
		Utilities.createFile(Constants.IMAGE_NAME, true);
		Utilities.createFile(Constants.VIDEO_NAME, true);
		Utilities.createFile(Constants.AUDIO_NAME, true);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.compose_message_schedule_btn:
			Date date;
			try {
				// The last picked Date is kept in the button tag, so the picker reopens at that
				// date; the catch falls back to now when the cast fails.
				date = (Date) mScheduleBtn.getTag();
			} catch (Exception e) {
				date = new Date();
			}

			SlideDateTimePicker datePicker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listener).setIs24HourTime(true)
					.setInitialDate(date).build();
			// A minimum of now keeps the picker from offering past times.
			datePicker.setMinDate(new Date());
			datePicker.show();
			break;
		case R.id.compose_attach_video:
			// A selected button means this kind is already attached, so pressing it toggles the
			// review panel instead of capturing again.
			if (v.isSelected()) {
				displayLayout(mReviewLayout.getId());
			} else {
				displayLayout(mSendBtn.getId());
				startRecordActivity(true);
			}
			break;
		case R.id.compose_attach_image:
			if (v.isSelected()) {
				displayLayout(mReviewLayout.getId());
			} else {
				displayLayout(mSendBtn.getId());
				startRecordActivity(false);
			}
			break;
		case R.id.compose_attach_audio:
			if (mAttachAudioBtn.isSelected()) {
				displayLayout(mReviewLayout.getId());
			} else {
				// With no audio attached, the button toggles the record panel: a second press
				// hides it and shows the send button again.
				if (mRecordLayout.getVisibility() == View.VISIBLE)
					displayLayout(mSendBtn.getId());
				else {
					mAudioRecordBtn.setText(getString(R.string.default_time));
					displayLayout(mRecordLayout.getId());
				}
			}
			break;
		case R.id.compose_attach_imoji:
			if (v.isSelected()) {
				displayLayout(mReviewLayout.getId());
			} else {
				displayLayout(mSendBtn.getId());
				// The featured list is fetched only once; later presses reuse the cache and open
				// the picker at once.
				if (mImojis == null || mImojis.size() == 0)
					getFeaturedImoji();
				else
					showImojiSelectDialog();
			}
			break;
		case R.id.compose_audio_preview_btn:
			// Preview marks audio as the attachment and opens the review panel, which
			// displayPreview fills with the seek bar and play button.
			setAttachButton(R.id.compose_attach_audio);
			displayLayout(mReviewLayout.getId());
			break;
		case R.id.compose_audio_use_btn:
			displayLayout(mSendBtn.getId());
			setAttachButton(R.id.compose_attach_audio);
			break;
		case R.id.compose_record_btn:
			// The record button's selected state mirrors whether recording runs; stopRecording
			// also clears it when the panel closes.
			if (!v.isSelected()) {
				v.setSelected(true);
				startRecording();
			} else {
				v.setSelected(false);
				stopRecording();
			}
			break;
		case R.id.review_audio_play_btn:
			if (v.isSelected()) {
				stopAudio();
				v.setSelected(false);
			} else {
				playAudio();
				// The button stays unselected when playAudio failed to load the file and left no
				// player.
				v.setSelected(mPlayer != null);
			}
			break;
		case R.id.review_media_img:
			openPreview();
			break;
		case R.id.compose_review_media_remove:
			displayLayout(mSendBtn.getId());
			setAttachButton(0);
			break;
		case R.id.compose_review_media_change:
			// Change reopens the record panel for audio or the picker for an imoji; otherwise
			// capture is launched again for the currently attached kind, video or image.
			if (mAttachAudioBtn.isSelected())
				displayLayout(mRecordLayout.getId());
			else if (mImojiBtn.isSelected())
				showImojiSelectDialog();
			else
				startRecordActivity(mAttachVideoBtn.isSelected());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results of the capture request are handled; a cancelled capture leaves
		// the current attachment alone.
		if (resultCode == RESULT_OK
				&& requestCode == Constants.REQUEST_CODE_RECORD_MEDIA) {
			// When a file attachment already exists, OK replaces it through getDataResult, while
			// cancel leaves the previous attachment selected.
			if (mAttachAudioBtn.isSelected() || mAttachVideoBtn.isSelected() || mAttachImageBtn.isSelected())
				Utilities.showAlertDialog(this, "",
						getString(R.string.dialog_already_have_attachment),
						getString(R.string.ok),
						getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getDataResult(data);
								dialog.dismiss();
							}
						}, null, false);
			else
				getDataResult(data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hideMenu = true;
		hideSetting = true;

		getMenuInflater().inflate(R.menu.menu_main, menu);

		// hide setting
		menu.findItem(R.id.action_setting).setVisible(false);

		// show continue
		menu.findItem(R.id.action_next).setVisible(true);
		menu.findItem(R.id.action_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_next:
			// Only file attachments go through the path and size checks; plain text and imojis
			// fall through to continueMessage directly.
			if (mAttachVideoBtn.isSelected()
					|| mAttachImageBtn.isSelected()
					|| mAttachAudioBtn.isSelected()) {
				String attachPath;

				// get attach path

				if (mAttachAudioBtn.isSelected())
					attachPath = Utilities.createFile(Constants.AUDIO_NAME, false).getPath();
				else if (mAttachImageBtn.isSelected())
					attachPath = (String) mAttachImageBtn.getTag();
				else
					attachPath = (String) mAttachVideoBtn.getTag();
				// A null or empty tag means no usable path: every selection is cleared and the
				// user is told the media path could not be read.
				if (attachPath == null || attachPath.equals("")) { // error cant
																	// get
																	// media path
					mImojiBtn.setSelected(false);
					mAttachAudioBtn.setSelected(false);
					mAttachVideoBtn.setSelected(false);
					mAttachImageBtn.setSelected(false);
					Utilities.showAlertDialog(this, "",
							getString(R.string.dialog_cant_get_media_path),
							getString(R.string.ok), "", null, null, false);
					break;
				} else {
					// check file size
					File file = new File(attachPath);
					// File.length returns 0 for a file that does not exist, so such a path passes
					// the size checks as if it were small.
					long fileSize = file.length();
					// 10mb
					final long warningSize = 10 * 1024 * 1024;
					// 150mb
					final long maxSize = 150 * 1024 * 1024;
					if (fileSize > maxSize) // over size
						Utilities.showAlertDialog(this, "",
								getString(R.string.dialog_media_file_too_large),
								getString(R.string.ok), "", null, null, false);
					else if (fileSize > warningSize) // warning size
						Utilities.showAlertDialog(this, "",
								getString(R.string.dialog_media_warning),
								getString(R.string.ok),
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										continueMessage();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, false);
					else
						continueMessage();
					// This break skips the continueMessage call below, so with a file attachment
					// the message continues only from the dialog or the small-file branch.
					break;
				}

			}
			// Reached when no file attachment is selected: text only, or an imoji.
			continueMessage();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes the record layout first, stopping any recording, and leaves the activity
		// only on the next press.
		if (mRecordLayout.getVisibility() == View.VISIBLE)
			displayLayout(mSendBtn.getId());
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen frees the player, the recorder and their timer.
		stopAudio();
		stopRecording();
		super.onDestroy();
	}

	/*
	 * ###########################################################################
	 * Local methods
	 * ###########################################################################
	 */

	private void continueMessage() {
		String message = mMessageEdt.getText().toString().trim();
		String teaser = mTeaserEdt.getText().toString().trim();

		// check text is empty and nothing is attached
		if (message.equals("") && !mAttachImageBtn.isSelected()
				&& !mAttachVideoBtn.isSelected() && !mAttachAudioBtn.isSelected() && !mImojiBtn.isSelected()) {
			Utilities.showAlertDialog(ComposeMessageActivity.this, "",
					getString(R.string.please_input_message),
					getString(R.string.ok), "", null, null, true);
		} else {
			// if valid message
			String attachPath = "";
			// The media string is "text", "audio", "image", "video" or "imoji|" followed by an id;
			// attachPath stays empty for text and imojis.
			String media = "text";
			if (mAttachAudioBtn.isSelected()) {
				media = "audio";
				attachPath = Utilities.createFile(Constants.AUDIO_NAME, false).getPath();
			} else {
				if (mAttachImageBtn.isSelected()) {
					media = "image";
					attachPath = (String) mAttachImageBtn.getTag();
				} else if (mAttachVideoBtn.isSelected()) {
					media = "video";
					attachPath = (String) mAttachVideoBtn.getTag();
				} else if (mImojiBtn.isSelected()) {
					Imoji imoji = (Imoji) mImojiBtn.getTag();
					// For example, an Imoji whose id is abc gives the media value "imoji|abc".
					media = String.format("%s|%s", "imoji", imoji.getImojiId());
				}
			}

			// Replies are sent at once through ComposeMessageCommonCode; new messages carry every
			// field to SelectFriendsActivity, where recipients are chosen.
			if (mReplyId != null && !mReplyId.equals("")) {
				ComposeMessageCommonCode composeCommon = new ComposeMessageCommonCode(ComposeMessageActivity.this,
						message, teaser, media, mQueueDateStr, attachPath);
				composeCommon.composeMessage(mReplyId);
			} else {
				Intent selectFriendsIntent = new Intent(ComposeMessageActivity.this,
						SelectFriendsActivity.class);
				selectFriendsIntent.putExtra(Constants.INTENT_COMPOSE_MESSAGE,
						message);
				selectFriendsIntent.putExtra(
						Constants.INTENT_ATTACHED_MEDIA_PATH, attachPath);
				selectFriendsIntent.putExtra(
						Constants.INTENT_COMPOSE_QUEUE_DATE, mQueueDateStr);
				selectFriendsIntent.putExtra(
						Constants.INTENT_COMPOSE_MEDIA, media);
				selectFriendsIntent.putExtra(
						Constants.INTENT_COMPOSE_TEASER, teaser);
				startActivity(selectFriendsIntent);
			}
		}
	}

	private void getDataResult(final Intent data) {
		String selectedPath;
		// The returned Uri is resolved to a file path; with no Uri, or if resolving throws, the
		// fixed video or image file for the current kind is used instead.
		try {
			Uri selectedUri = data.getData();
			if (selectedUri != null)
				selectedPath = Utilities.getRealPathFromURI(ComposeMessageActivity.this, selectedUri);
			else {
				if (isRecordVideo)
					selectedPath = Utilities.createFile(Constants.VIDEO_NAME, false).getPath();
				else
					selectedPath = Utilities.createFile(Constants.IMAGE_NAME, false).getPath();
			}
		} catch (Exception e) {
			if (isRecordVideo)
				selectedPath = Utilities.createFile(Constants.VIDEO_NAME, false).getPath();
			else
				selectedPath = Utilities.createFile(Constants.IMAGE_NAME, false).getPath();
		}

		// The path is stored in the button tag and the button becomes the only selected
		// attachment; startRecordActivity hid the review panel, so the toggle below shows it.
		if (isRecordVideo) {
			mAttachVideoBtn.setTag(selectedPath);
			setAttachButton(R.id.compose_attach_video);
		} else {
			mAttachImageBtn.setTag(selectedPath);
			setAttachButton(R.id.compose_attach_image);
		}
		displayLayout(mReviewLayout.getId());
	}

	private void openPreview() {
		Intent previewIntent = new Intent(ComposeMessageActivity.this, MediaPreviewActivity.class);
		// The kind is checked in the order video, image, then imoji; the review image that leads
		// here is hidden for audio by displayPreview.
		if (mAttachVideoBtn.isSelected()) {
			previewIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, "video");
			previewIntent.putExtra(Constants.INTENT_ATTACHED_MEDIA_PATH,
					mAttachVideoBtn.getTag().toString());
		} else if (mAttachImageBtn.isSelected()) {
			previewIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, "image");
			previewIntent.putExtra(Constants.INTENT_ATTACHED_MEDIA_PATH,
					mAttachImageBtn.getTag().toString());
		} else {
			previewIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, "imoji");
			previewIntent.putExtra(Constants.INTENT_ATTACHED_MEDIA_PATH,
					((Imoji) mImojiBtn.getTag()).getImojiId());
		}

		previewIntent.putExtra(Constants.INTENT_IS_REVIEW_MEDIA, true);
		this.startActivity(previewIntent);
	}

	/**
	 * The parameter shadows the static field of the same name and is only passed to RecordActivity
	 * in the intent.
	 */
	private void startRecordActivity(boolean isRecordVideo) {
		// hide preview layout
		displayLayout(mSendBtn.getId());

		Intent recordIntent = new Intent(ComposeMessageActivity.this,
				RecordActivity.class);
		recordIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH,
				isRecordVideo);
		startActivityForResult(recordIntent,
				Constants.REQUEST_CODE_RECORD_MEDIA);
	}

	/**
	 * Selection is exclusive: all four buttons are cleared first, so an id of 0 or any unlisted id
	 * leaves no attachment selected, as the remove button uses it.
	 */
	private void setAttachButton(int selectedId) {
		mImojiBtn.setSelected(false);
		mAttachAudioBtn.setSelected(false);
		mAttachVideoBtn.setSelected(false);
		mAttachImageBtn.setSelected(false);
		switch (selectedId) {
		case R.id.compose_attach_audio:
			mAttachAudioBtn.setSelected(true);
			break;
		case R.id.compose_attach_video:
			mAttachVideoBtn.setSelected(true);
			break;
		case R.id.compose_attach_image:
			mAttachImageBtn.setSelected(true);
			break;
		case R.id.compose_attach_imoji:
			mImojiBtn.setSelected(true);
			break;
		}
	}

	/**
	 * Fills the review panel for the selected attachment: image, video and imoji show a picture,
	 * while audio shows the seek bar, play button and time.
	 */
	private void displayPreview() {
		if (mAttachImageBtn.isSelected()
				|| mAttachVideoBtn.isSelected()
				|| mImojiBtn.isSelected()) {
			mAudioSeekBar.setVisibility(View.GONE);
			mReviewImg.setVisibility(View.VISIBLE);
			mStartAudioBtn.setVisibility(View.GONE);
			mAudioReviewTime.setVisibility(View.GONE);

			// The play overlay is shown here for video only; the else branch hides it again for
			// images and imojis.
			mReviewPlayBtn.setVisibility(View.VISIBLE);
			if (mAttachVideoBtn.isSelected()) {
				// get a frame from video
				Bitmap bitmap = ThumbnailUtils
						.createVideoThumbnail(
								mAttachVideoBtn.getTag().toString(),
								MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
				// The thumbnail is a frame taken from the video file at the path stored in the
				// video button tag.
				mReviewImg.setImageBitmap(bitmap);
			} else {
				mReviewPlayBtn.setVisibility(View.GONE);
				if (mAttachImageBtn.isSelected()) {
					Utilities.displayBitmap(mReviewImg, mAttachImageBtn.getTag().toString(), 0, 0);
				} else {
					Imoji imoji = (Imoji) mImojiBtn.getTag();
					ImojiApi.with(this)
							.loadThumb(imoji, null)
							.into(mReviewImg);
				}
			}
		} else {
			mReviewImg.setVisibility(View.GONE);
			mReviewPlayBtn.setVisibility(View.GONE);
			mAudioSeekBar.setVisibility(View.VISIBLE);
			mStartAudioBtn.setVisibility(View.VISIBLE);
			mAudioReviewTime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each switch first stops playback and recording. The review and record ids act as toggles: if
	 * that panel is already visible, both panels hide and the send button returns. The send button
	 * id always shows only the send button.
	 */
	private void displayLayout(int showLayoutId) {
		// stop playing audio & recording audio
		stopAudio();
		stopRecording();

		// show/hide layout
		switch (showLayoutId) {
		case R.id.compose_media_review_layout:
			if (mReviewLayout.getVisibility() == View.VISIBLE) {
				mRecordLayout.setVisibility(View.GONE);
				mReviewLayout.setVisibility(View.GONE);
				mSendBtn.setVisibility(View.VISIBLE);
			} else {
				mSendBtn.setVisibility(View.GONE);
				mRecordLayout.setVisibility(View.GONE);
				mReviewLayout.setVisibility(View.VISIBLE);
				displayPreview();
			}
			break;
		case R.id.compose_record_layout:
			if (mRecordLayout.getVisibility() == View.VISIBLE) {
				mReviewLayout.setVisibility(View.GONE);
				mRecordLayout.setVisibility(View.GONE);
				mSendBtn.setVisibility(View.VISIBLE);
			} else {
				// Opening the record panel resets the time label and hides the use and preview
				// options until a recording ends.
				mAudioRecordBtn.setText(getString(R.string.default_time));
				mAudioOptionsLayout.setVisibility(View.GONE);
				mSendBtn.setVisibility(View.GONE);
				mReviewLayout.setVisibility(View.GONE);
				mRecordLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.compose_message_continue_btn:
			mRecordLayout.setVisibility(View.GONE);
			mReviewLayout.setVisibility(View.GONE);
			mSendBtn.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * A new player is built on each call and reads the recorded audio file; the button shows stop
	 * before loading so a failure can switch it back.
	 */
	private void playAudio() {
		mPlayer = new MediaPlayer();
		try {
			mStartAudioBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_stop));
			mPlayer.setDataSource(Utilities.createFile(Constants.AUDIO_NAME, false).getPath());
			mPlayer.prepare();

			// set seek bar max value
			mAudioSeekBar.setMax(mPlayer.getDuration());
			mAudioSeekBar.setProgress(0);

			// For a duration of 75,000 ms, minutes is 1 and seconds is 75 minus 60, so the label
			// reads "-01:15".
			String durationStr = String.format("-%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mPlayer.getDuration()), TimeUnit.MILLISECONDS.toSeconds(mPlayer.getDuration())
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mPlayer.getDuration())));
			mAudioReviewTime.setText(durationStr);

			// The tag holds the elapsed playback time in milliseconds, starting from 0 on each
			// play.
			mAudioReviewTime.setTag(0L);

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Completion moves the bar to the end before stopAudio resets it to 0 and
					// frees the player.
					mAudioSeekBar.setProgress(mediaPlayer.getDuration());
					stopAudio();
				}
			});
			// The tick timer is created before start, so the first update comes about one second
			// after playback begins.
			displayAudioTime();

			mPlayer.start();
		} catch (IOException e) {
			// An unreadable file leaves no player, and the button shows play again.
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
			mStartAudioBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
		}
	}

	/**
	 * Does nothing without a player. Otherwise it resets the button, bar and label, cancels the
	 * tick timer and frees the player, leaving the field null for the checks elsewhere.
	 */
	private void stopAudio() {
		if (mPlayer != null) {
			mStartAudioBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_play));
			mAudioSeekBar.setProgress(0);
			mAudioReviewTime.setText(getString(R.string.default_time));

			mStartAudioBtn.setSelected(false);
			mPlayer.stop();
			mRecordTimer.cancel();
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void startRecording() {
		mHoldToRecord.setText(getString(R.string.press_to_stop));

		// The tag counts recorded milliseconds and is reset to 0 at each new recording.
		mAudioRecordBtn.setTag(0L);

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
		// The output file is the same fixed audio file that playAudio and the send path read back.
		mRecorder.setOutputFile(Utilities.createFile(Constants.AUDIO_NAME, true).getPath());

		try {
			mRecorder.prepare();
			mRecorder.start();

			// Counting starts only after start succeeds; on failure, stopRecording releases the
			// recorder.
			displayRecordTime();
		} catch (Exception e) {
			LogUtil.e("startRecording", e.getMessage());
			stopRecording();
		}
	}

	private void stopRecording() {
		try {
			// Does nothing unless a recorder exists, so displayLayout can call it freely. Any
			// exception is only logged, and the recorder is still released.
			if (mRecorder != null) {
				mAudioRecordBtn.setSelected(false);
				// The timer is cancelled before the recorder stops, so no further tick changes the
				// label.
				mRecordTimer.cancel();
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;

				mHoldToRecord.setText(getString(R.string.press_to_record));
				mAudioOptionsLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			LogUtil.e("stopRecording", "stop record");
			mRecorder.release();
			mRecorder = null;
			mHoldToRecord.setText(getString(R.string.press_to_record));
		}
	}

	/**
	 * The Handler is created on the calling thread, so each tick posted from the Timer thread
	 * updates the label there, first after one second and then every second. For example, a tag of
	 * 59,000 becomes 60,000 and shows "01:00".
	 */
	private void displayRecordTime() {
		final Handler handler = new Handler();
		mRecordTimer = new Timer(false);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						long recordTime = (Long) mAudioRecordBtn.getTag()
								+ 1000;
						mAudioRecordBtn.setTag(recordTime);
						
						String recordTimeStr = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(recordTime), TimeUnit.MILLISECONDS.toSeconds(recordTime)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(recordTime)));
						mAudioRecordBtn.setText(recordTimeStr);
					}
				});
			}
		};
		mRecordTimer.schedule(timerTask, 1000, 1000);
	}

	private void displayAudioTime() {
		final Handler handler = new Handler();
		mRecordTimer = new Timer(false);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A tick queued before stopAudio finds no player and does nothing.
						if (mPlayer == null)
							return;
						// Each tick adds 1,000 ms and shows the remaining time: with a 75,000 ms
						// clip, three ticks give 3,000 elapsed and 72,000 remaining, shown as "-
						// 01:12".
						long playTime = (Long) mAudioReviewTime.getTag() + 1000;
						mAudioReviewTime.setTag(playTime);
						// set seek bar
						mAudioSeekBar.setProgress((int) playTime);
						playTime = mPlayer.getDuration() - playTime;
						String playTimeStr = String.format("- %02d:%02d", TimeUnit.MILLISECONDS.toMinutes(playTime),
								TimeUnit.MILLISECONDS.toSeconds(playTime)
										- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playTime)));
						mAudioReviewTime.setText(playTimeStr);
					}
				});
			}
		};
		mRecordTimer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * A loading dialog covers the fetch; success caches the list and opens the picker, while
	 * failure only closes the dialog.
	 */
	private void getFeaturedImoji() {
		final Dialog dialog = CustomLoadingDialog.show(ComposeMessageActivity.this);
		ImojiApi.with(this).getFeatured(new Callback<List<Imoji>, String>() {
			@Override
			public void onSuccess(List<Imoji> result) {
				mImojis = result;
				Utilities.dismissDialog(dialog);
				showImojiSelectDialog();
			}

			@Override
			public void onFailure(String error) {
				Utilities.dismissDialog(dialog);
			}
		});
	}

	/**
	 * Builds a dialog with a search box and a grid that starts with the cached featured list.
	 */
	private void showImojiSelectDialog() {
		View promptView = LayoutInflater.from(ComposeMessageActivity.this).inflate(R.layout.dialog_imoji_select, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ComposeMessageActivity.this);
		alertDialogBuilder.setView(promptView);

		final EditText imojiSearchEdt = (EditText) promptView.findViewById(R.id.imoji_search_edt);
		final GridView imojiGrid = (GridView) promptView.findViewById(R.id.imoji_grid);

		imojiGrid.setAdapter(new ImojiAdapter(ComposeMessageActivity.this, mImojis));

		final AlertDialog alert = alertDialogBuilder.create();

		imojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The picked Imoji is stored in the button tag and made the only selection. If the
				// review panel is already open, only the preview is refreshed, because
				// displayLayout would toggle the panel closed.
				alert.dismiss();
				ImojiAdapter adapter = (ImojiAdapter) parent.getAdapter();
				Imoji imoji = (Imoji) adapter.getItem(position);
            	mImojiBtn.setTag(imoji);
            	 
            	setAttachButton(R.id.compose_attach_imoji);
            	if(mReviewLayout.getVisibility() != View.VISIBLE)
            		displayLayout(mReviewLayout.getId());
            	else
            		displayPreview();
			}
		});

		imojiSearchEdt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the search action is handled; results replace the grid adapter but
						// not mImojis, so the next opening shows the featured list again.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							final Dialog dialog = CustomLoadingDialog.show(ComposeMessageActivity.this);
							String query = v.getText().toString();
							ImojiApi.with(ComposeMessageActivity.this).search(query, new Callback<List<Imoji>, String>() {
								@Override
								public void onSuccess(List<Imoji> result) {
									imojiGrid.setAdapter(new ImojiAdapter(ComposeMessageActivity.this, result));
									Utilities.dismissDialog(dialog);
								}

								@Override
								public void onFailure(String error) {
									Utilities.dismissDialog(dialog);
								}
							});
							handled = true;
						}
						return handled;
					}
				});
		alert.show();
	}

	/**
	 * Stores the picked Date in the schedule button tag, labels the button with the date, time and
	 * time remaining, and sets the queue date.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			String dateStr = new SimpleDateFormat("d MMM yyyy", Locale.US).format(date);
			String timeStr = new SimpleDateFormat("kk:mm a", Locale.US).format(date);
			String sendTime = Utilities.getRemainTime(date);
			
			mScheduleBtn.setTag(date);
			mScheduleBtn.setText(String.format("%s at %s in %s", dateStr, timeStr, sendTime));

			// Only a future time is queued, and only then is the teaser field shown; otherwise the
			// send time falls back to "now" and the teaser hides.
			if (date.getTime() > System.currentTimeMillis()) {
				// In this pattern kk is the hour in the range 1 to 24 and ZZ is the numeric time
				// zone offset.
				mQueueDateStr = new SimpleDateFormat("yyyy MM dd kk:mm:ssZZ", Locale.US).format(date);
				mSeparate.setVisibility(View.VISIBLE);
				mTeaserEdt.setVisibility(View.VISIBLE);
			} else {
				mQueueDateStr = "now";
				mSeparate.setVisibility(View.GONE);
				mTeaserEdt.setVisibility(View.GONE);
			}
		}

		// Cancelling keeps whatever schedule was already set.
		@Override
		public void onDateTimeCancel() {
		}
	};
}
