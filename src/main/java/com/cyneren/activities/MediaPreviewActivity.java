/*
 * Full-screen viewer that shows one piece of media chosen by Intent extras: a profile image by
 * URL, or an image, video, audio clip or imoji described by an attach type, a path and an optional
 * MessageEntity. initComponents picks the branch. Images load through the image loader or a
 * screen-sized local decode. Videos play in the VideoView, either directly or after a server
 * lookup for the real URL, and audio plays through a MediaPlayer prepared off the main thread,
 * with a one-second timer driving the seek bar and countdown. For a new attachment, ok returns
 * RESULT_OK and cancel or back reopens RecordActivity; online images and videos get a save button.
 */
package com.cyneren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.apis.BaseApi;
import com.cyneren.constants.Constants;
import com.cyneren.entities.MessageEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;
import com.cyneren.views.CustomLoadingDialog;
import com.jalvizo.imoji.sdk.Imoji;
import com.jalvizo.imoji.sdk.ImojiApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPreviewActivity extends
		BaseActivity {
	/**
	 * Drives the seek bar and countdown; a new one is created each time playback starts, and
	 * resetAudioView cancels it.
	 */
	private Timer mAudioTimer;
	/**
	 * Created inside PrepareAudioPlayer, so it stays null until that task runs, which is why
	 * reviewAudio and stopAudio check for null first; released in onDestroy.
	 */
	private MediaPlayer mAudioPlayer;
	private ImageView mStartAudioBtn;
	private SeekBar mAudioSeekBar;
	private TextView mAudioReviewTime;
	/**
	 * Local file path for a new attachment, a built download URL for audio or online images, or
	 * the imoji id when no message is given.
	 */
	private String mMediaPath;
	private VideoView mVideoView;
	/**
	 * True for a profile image or when the review extra is set; false means a fresh attachment, so
	 * the ok and cancel buttons are shown and back returns to RecordActivity.
	 */
	private boolean isReviewMedia;
	/**
	 * Last bitmap delivered by the image loader; SaveMediaImageAsyncTask stores only this, so
	 * pressing save before loading completes stores nothing.
	 */
	private Bitmap mImageBitmap;
	/**
	 * Set only in the video branch and returned to the caller or RecordActivity to say whether the
	 * attachment is a video.
	 */
	private boolean isAttachVideo;
	/**
	 * Kept in a field so the progress dialog's dismiss listener can cancel the running download.
	 */
	private SaveMediaVideoAsyncTask downloadVideoAsyncTask;
	/**
	 * Loading dialog shown during the real-URL lookup and dismissed in finishGetMediaPath.
	 */
	private Dialog mDialog;
	
	
	/**
	 * Dismissing the video progress dialog by back or outside touch cancels the download, and
	 * doInBackground then stops at its next isCancelled check.
	 */
	private DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (downloadVideoAsyncTask != null) {
				downloadVideoAsyncTask.cancel(true);
			}
		}
	};


	@Override
	protected int addLayoutView() {
		// Hides the status bar and action bar so the media fills the screen, then returns the
		// layout to inflate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		return R.layout.activity_media_preview;
	}
	
	/**
	 * Shared by both image-loading paths: broken-image drawable on empty URI or failure, memory
	 * cache only, EXIF orientation applied.
	 */
	protected DisplayImageOptions mImageOptions;
	@Override
	protected void initComponents() {
		super.initComponents();
		
		// set option for image loader.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_image_broken)
				.showImageOnFail(R.drawable.ic_image_broken).cacheInMemory(true)
				.cacheOnDisc(false).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		
		// A non-empty profile URL overrides every other extra; this branch sets up no ok, cancel
		// or save buttons.
		String profileUrl = getIntent().getStringExtra(Constants.INTENT_PROFILE_IMG);
		if (profileUrl != null && !profileUrl.equals("")) {
			isReviewMedia = true;
			ImageView imageMedia = (ImageView) findViewById(R.id.media_review_img);
			imageMedia.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(profileUrl, imageMedia, mImageOptions,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Kept for SaveMediaImageAsyncTask.
							mImageBitmap = loadedImage;
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
			
		} else {
			String mediaType = getIntent().getStringExtra(
					Constants.INTENT_COMPOSE_ATTACH);
			mMediaPath = getIntent().getStringExtra(
					Constants.INTENT_ATTACHED_MEDIA_PATH);
			isReviewMedia = getIntent().getBooleanExtra(
					Constants.INTENT_IS_REVIEW_MEDIA, false);
			
			MessageEntity message = (MessageEntity) getIntent().getSerializableExtra(Constants.INTENT_REVIEW_MEDIA_MESSAGE);
			
			// Ok and cancel only matter for a new attachment, whose result the caller waits for.
			if (!isReviewMedia) {
				ImageView okBtn = (ImageView) findViewById(R.id.media_review_ok_btn);
				ImageView cancelBtn = (ImageView) findViewById(R.id.media_review_cancel_btn);
				okBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.VISIBLE);
				okBtn.setOnClickListener(this);
				cancelBtn.setOnClickListener(this);
			}
			
			String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
			String userToken = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
			
			// Only the four type strings below display anything; any other value leaves the screen
			// empty.
			switch (mediaType) {
				case "image":
					// Without a message the path is a local file; with one, a message lacking a
					// path gets a download URL built from media id, type and the stored user id
					// and token, which is also written back to the message.
					if (message == null) {
						reviewImage(mMediaPath, false);
					} else {
						if (message.getMediaPath() == null || message.getMediaPath().equals("")) {
							mMediaPath = String.format("%s?m=%s&f=%s&uid=%s&tkn=%s", "https://service.example/get-file.aspx", 
									message.getMediaId(), "image", userId, userToken);
							message.setMediaPath(mMediaPath);
						}
						reviewImage(message.getMediaPath(), true);
					}
					break;
				case "video":
					isAttachVideo = true;
					mVideoView = (VideoView) findViewById(R.id.media_review_video);
					
					// The message id is stored as the view's tag and later becomes the saved file
					// name; a message without a path triggers the asynchronous URL lookup instead
					// of playing at once.
					if (message == null) {
						reviewVideo(mMediaPath, false);
					} else {
						mVideoView.setTag(message.getId());
						if (message.getMediaPath() == null || message.getMediaPath().equals("")) {
							getMediaRealUrl(message);
						} else {
							reviewVideo(message.getMediaPath(), true);
						}
					}
					break;
				case "audio":
					// Audio always streams from a URL built from the message's media id, so this
					// branch reads the message unconditionally.
					mMediaPath = String.format("%s?m=%s&f=%s&uid=%s&tkn=%s", "https://service.example/get-file.aspx", 
							message.getMediaId(), "audio", userId, userToken);
					mAudioSeekBar = (SeekBar) findViewById(R.id.review_audio_seek_bar);
					mAudioReviewTime = (TextView) findViewById(R.id.review_audio_time);
					mStartAudioBtn = (ImageView) findViewById(R.id.review_audio_play_btn);
					RelativeLayout audioLayout = (RelativeLayout) findViewById(R.id.media_review_audio_layout);
					// Elapsed play time in milliseconds lives in this tag, starting at 0, and
					// displayAudioTime adds 1000 per tick.
					mAudioReviewTime.setTag((long) 0);
					audioLayout.setVisibility(View.VISIBLE);
					mStartAudioBtn.setOnClickListener(this);
					// Preparation runs in the background because prepare() blocks while the
					// network source buffers.
					new PrepareAudioPlayer().execute();
					break;
				case "imoji":
					if (message == null) {
						getImojiById(mMediaPath);
					} else {
						
						getImojiById(message.getMediaId());
					}
					break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.review_audio_play_btn:
			// The play button's selected state tracks playback: reviewAudio sets it, stopAudio and
			// resetAudioView clear it.
			if (v.isSelected()) {
				stopAudio();
			} else {
				reviewAudio();
			}
			break;
		case R.id.media_review_cancel_btn:
			// FLAG_ACTIVITY_FORWARD_RESULT passes this screen's result target on to
			// RecordActivity, so its result reaches whoever started this screen.
			Intent recordIntent = new Intent(this, RecordActivity.class);
			recordIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, isAttachVideo);
			recordIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(recordIntent);
			finish();
			break;
		case R.id.media_review_ok_btn:
			Intent data = new Intent();
			data.putExtra(Constants.INTENT_COMPOSE_ATTACH, isAttachVideo);
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.media_review_save_btn:
			// The video URL comes from the save button's tag set in reviewVideo; playback is
			// paused while downloading.
			if (isAttachVideo) {
				mVideoView.pause();
				String videoUrl = (String) v.getTag();
				downloadVideoAsyncTask = new SaveMediaVideoAsyncTask();
				downloadVideoAsyncTask.execute(videoUrl);
			} else {
			    new SaveMediaImageAsyncTask().execute();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Review mode simply closes; a new attachment goes back to recording, like the cancel
		// button.
		if (isReviewMedia) {
			super.onBackPressed();
		} else {
			Intent recordIntent = new Intent(this, RecordActivity.class);
			recordIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, isAttachVideo);
			recordIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(recordIntent);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
	    // Leaving the screen rewinds audio to the start rather than keeping the position.
	    stopAudio();
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAudioPlayer != null) {
			mAudioPlayer.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Each call schedules a fresh timer that counts on from the elapsed tag.
	 */
	private void reviewAudio() {
		if (mAudioPlayer != null) {
			mStartAudioBtn.setSelected(true);
			mAudioPlayer.start();
			mStartAudioBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_stop));
			displayAudioTime();
		}
	}

	private void stopAudio() {
		// Pause and rewind only happen while playing; the button is deselected either way.
		if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
			mAudioPlayer.pause();
			mAudioPlayer.seekTo(0);
            resetAudioView();
		}
		if (mStartAudioBtn != null) {
            mStartAudioBtn.setSelected(false);
        }
	}

	/**
	 * Shows the full duration as a countdown, e.g. 83,500 ms gives 1 minute and 83 − 60 = 23
	 * seconds, so "- 01:23". It also cancels the timer and zeroes the elapsed tag so the next play
	 * counts from zero.
	 */
	private void resetAudioView() {
		long duration = mAudioPlayer.getDuration();
		String durationStr = String.format(
				"- %02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(duration),
				TimeUnit.MILLISECONDS.toSeconds(duration)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(duration)));
		if (mAudioTimer != null) {
			mAudioTimer.cancel();
		}
		mAudioReviewTime.setTag((long) 0);
		mAudioSeekBar.setProgress(0);
		mStartAudioBtn.setSelected(false);
		mAudioReviewTime.setText(durationStr);
		mStartAudioBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_action_play));
	}

	private void reviewImage(String path, boolean isOnline) {
		ImageView imageMedia = (ImageView) findViewById(R.id.media_review_img);
		imageMedia.setVisibility(View.VISIBLE);
		if (isOnline) {
			// Only online images can be saved, from the bitmap the loader returns.
			TextView saveBtn = (TextView) findViewById(R.id.media_review_save_btn);
			saveBtn.setOnClickListener(this);
			saveBtn.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(path, imageMedia, mImageOptions,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							mImageBitmap = loadedImage;
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
		} else {
			// Local files are decoded to the display's pixel size.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			Utilities.displayBitmap(imageMedia, path, size.x, size.y);
		}
	}

	private void reviewVideo(String path, boolean isOnline) {
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		mVideoView.setVisibility(View.VISIBLE);
		// Online paths are parsed as URIs and also stored on the save button for the download;
		// local files use setVideoPath. Playback starts immediately in both cases.
		if (isOnline) {
			TextView saveBtn = (TextView) findViewById(R.id.media_review_save_btn);
			saveBtn.setOnClickListener(this);
			saveBtn.setVisibility(View.VISIBLE);
			saveBtn.setTag(path);
			mVideoView.setVideoURI(Uri.parse(path));
		} else {
			mVideoView.setVideoPath(path);
		}
		mVideoView.start();
	}

	private void displayAudioTime() {
		// The Handler binds to the calling thread's looper, so the timer thread posts view updates
		// back to it.
		final Handler handler = new Handler();
		mAudioTimer = new Timer(false);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {						
						// Elapsed time is counted by ticks, not read from the player. For example,
						// with an 83,500 ms duration, after three ticks the tag and seek bar hold
						// 3000 and the remaining 80,500 ms shows "- 01:20".
						long playTime = (long) mAudioReviewTime.getTag();
						playTime = playTime + 1000;
						mAudioReviewTime.setTag(playTime);
						mAudioSeekBar.setProgress((int) playTime);
						playTime = mAudioPlayer.getDuration() - playTime;
						String playTimeStr = String.format(
								"- %02d:%02d",
								TimeUnit.MILLISECONDS.toMinutes(playTime),
								TimeUnit.MILLISECONDS.toSeconds(playTime)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes(playTime)));
						mAudioReviewTime.setText(playTimeStr);
					}
				});
			}
		};
		// First tick after one second, then every second.
		mAudioTimer.schedule(timerTask, 1000, 1000);
	}
	
	private void getMediaRealUrl(final MessageEntity message) {
		mDialog = CustomLoadingDialog.show(this);
		
		String userId = CustomPreferences.getPreferences(Constants.PREF_USER_ID, "");
		String userToken = CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, "");
		// The response must be JSON with a "url" field; a parse failure or network error passes an
		// empty path so the loading dialog is still dismissed.
		BaseApi.getInstance(this).getMediaPath(userId, userToken, message.getMediaId(), new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					finishGetMediaPath(message, jsonObject.getString("url"));
				} catch (JSONException e) {
					finishGetMediaPath(message, "");
				}
				
			}
		}, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 finishGetMediaPath(message, "");
			 }
		});
		
	}
	
	private void finishGetMediaPath(MessageEntity message, String mediaPath) {
		// Caches the resolved path on the message object.
		message.setMediaPath(mediaPath);
		reviewVideo(mediaPath, true);
		Utilities.dismissDialog(mDialog);
	}

	private class PrepareAudioPlayer extends
			AsyncTask<Void, Void, Boolean> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = CustomLoadingDialog.show(MediaPreviewActivity.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception during setup or prepare makes the task return false, and
				// onPostExecute then shows an alert.
				mAudioPlayer = new MediaPlayer();
				mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mAudioPlayer.setDataSource(mMediaPath);
				mAudioPlayer.prepare();
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						resetAudioView();
					}
				});
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				if (mAudioPlayer != null) {
					resetAudioView();
					// The seek bar's max is the duration in milliseconds, matching the millisecond
					// progress set by displayAudioTime; playback then starts automatically.
					mAudioSeekBar.setMax(mAudioPlayer.getDuration());
					reviewAudio();
				}
			} else {
				Utilities.showAlertDialog(MediaPreviewActivity.this, "", getString(R.string.can_not_play_audio_file), getString(R.string.ok), "", null, null, true);
			}
			Utilities.dismissDialog(dialog);
		}
	}
	
	// async task for saving media.
	private class SaveMediaImageAsyncTask
			extends AsyncTask<Void, Void, Void> {
		
		Dialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = CustomLoadingDialog.show(MediaPreviewActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (mImageBitmap != null) {
				// Title and description are the current time in this pattern, formatted with US
				// locale digits.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.US).format(new Date());
				MediaStore.Images.Media.insertImage(getContentResolver(),
						mImageBitmap, timeStamp, timeStamp);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			// Saved is only reported when there was a bitmap to insert.
			if (mImageBitmap != null)
				Toast.makeText(MediaPreviewActivity.this,
					getString(R.string.image_is_saved),
					Toast.LENGTH_LONG).show();
            Utilities.dismissDialog(dialog);
		}
	}
	
	private class SaveMediaVideoAsyncTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog progressDialog;
		/**
		 * Server-reported content length, or -1 when unknown; known only after the connection
		 * opens in the background.
		 */
		int totalSize;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(MediaPreviewActivity.this);
			progressDialog.setMax(100);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnDismissListener(dialogDismissListener);
			progressDialog.setMessage(getString(R.string.saving_video));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			LogUtil.e("onProgressUpdate", values[0] + "-----");
			// The max is reset on each update because totalSize is set on the worker thread after
			// the dialog was built with a max of 100.
			progressDialog.setMax(totalSize);
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				int count;
				
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				// Each read may block up to 5 seconds, and connecting up to 30 seconds, before an
				// exception ends the task with false.
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(30000);
				
				BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream(), 1024 * 5);
				// The file is named after the message id stored on the VideoView and written as
				// <id>.mp4 under external storage's Download folder.
				String fileName = (String) mVideoView.getTag();
				FileOutputStream outStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + fileName + ".mp4");
				byte buff[] = new byte[1024 * 5];
				totalSize = connection.getContentLength();
				
				long total = 0;
				
				while ((count = inStream.read(buff)) != -1) {
					if (isCancelled()) {
						return false;
					}
					
					total += count;
					
					outStream.write(buff, 0, count);
					
					// Progress is the cumulative byte count, matching the totalSize max.
					publishProgress((int) total);
				}
				
				outStream.flush();
				outStream.close();
				inStream.close();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// Failure and cancellation are silent; only the dialog is dismissed.
			if (success) {
				Toast.makeText(MediaPreviewActivity.this,
						getString(R.string.video_is_saved),
						Toast.LENGTH_LONG).show();
			}
			Utilities.dismissDialog(progressDialog);
		}
	}
	
	private void getImojiById(String imojiId) {
		final Dialog dialog = CustomLoadingDialog.show(this);
		
		// The SDK takes a list, so the single id is wrapped; only the first result's thumbnail is
		// shown, and an empty result just closes the dialog.
		List<String> ids = new ArrayList<>();
		ids.add(imojiId);
		
		ImojiApi.with(this).getImojisById(ids, new com.jalvizo.imoji.sdk.Callback<List<Imoji>, String>() {

			@Override
			public void onSuccess(List<Imoji> response) {
				if (response != null && response.size() > 0) {
					ImageView imageMedia = (ImageView) findViewById(R.id.media_review_img);
					imageMedia.setVisibility(View.VISIBLE);
					ImojiApi.with(MediaPreviewActivity.this).loadThumb(response.get(0), null)
				    	.placeholder(R.drawable.ic_default_img)
				    	.into(imageMedia);
				}
				Utilities.dismissDialog(dialog);
			}

			@Override
			public void onFailure(String failure) {
				Utilities.dismissDialog(dialog);
			}
		});
		
	}
}
