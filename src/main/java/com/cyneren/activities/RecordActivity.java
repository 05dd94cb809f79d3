/*
 * Captures a photo or records a video from the device camera, shows a live preview, and hands the
 * result to MediaPreviewActivity. initComponents picks photo or video mode from the intent and the
 * saved flash mode, then initCamera opens a camera and waits for the first layout to measure the
 * surface before posting startPreview. startPreview applies the camera parameters, sizes the view
 * and, in video mode only, prepares a MediaRecorder that the record button then starts and stops.
 * Changing mode or switching cameras releases the recorder and camera and runs open and preview
 * again. The flash button's tag holds the flash index (0 on, 1 off, 2 auto), the time label's tag
 * holds elapsed milliseconds, and ComposeMessageActivity.isRecordVideo mirrors the current mode.
 */
package com.cyneren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyneren.R;
import com.cyneren.constants.Constants;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.LogUtil;
import com.cyneren.utilities.Utilities;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Clicks reach the onClick override below, which is why the views register this activity as their
 * click listener.
 */
public class RecordActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {

    private SurfaceView mSurfaceView;

    private Camera mCamera;

    private MediaRecorder mMediaRecorder;

    private TextView mGalleryBtn, mFlashBtn, mRecordBtn;

    private TextView mRecordTime;

    private Timer mRecordTimer;

    /**
     * isSurfaceCreated turns true once the surface has been measured, so onResume can reopen the
     * camera only after the first preview was scheduled.
     */
    private boolean isSurfaceCreated, isRecordingVideo;

    /**
     * Measured surface size in pixels; a height of 0 means the first layout has not yet been seen.
     */
    private int mSurfaceH, mSurfaceW;

    private CheckBox mCameraMode;

    private ImageView mSwitchCameraBtn;

    /**
     * Index passed to Camera.open; chosen in initCamera and flipped between 0 and 1 by
     * switchCamera.
     */
    int mCurrentCamera;

    @Override
    protected int addLayoutView() {
        // The window goes fullscreen and the action bar is hidden before the layout id is returned
        // for inflation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        return R.layout.activity_record;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        mRecordBtn = (TextView) findViewById(R.id.record_btn);
        mFlashBtn = (TextView) findViewById(R.id.record_flash_btn);
        mRecordTime = (TextView) findViewById(R.id.record_recording_time);
        mCameraMode = (CheckBox) findViewById(R.id.record_camera_mode_btn);
        mSurfaceView = (SurfaceView) findViewById(R.id.record_surface_view);
        mSurfaceView = (SurfaceView) findViewById(R.id.record_surface_view);
        mGalleryBtn = (TextView) findViewById(R.id.record_pick_from_gallery);
        TextView cancelBtn = (TextView) findViewById(R.id.record_cancel_btn);
        mSwitchCameraBtn = (ImageView) findViewById(R.id.record_switch_camera_btn);

        // The tag set here is read as an Integer by setFlash, changeFlashSetting and startPreview,
        // so it is set on both branches to keep those casts from seeing null.
        if (getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mFlashBtn.setVisibility(View.VISIBLE);
            int flashSetting = CustomPreferences
                    .getPreferences(Constants.PREF_CAMERA_FLASH_SETTING, 0);
            mFlashBtn.setTag(flashSetting);
            setFlash();
        } else {
            mFlashBtn.setVisibility(View.GONE);
            mFlashBtn.setTag(0);
        }

        // A true extra starts the screen in video mode; setChecked here does not fire
        // onCheckedChanged because the listener is attached only at the end of this method.
        boolean isAttachVideo = getIntent().getBooleanExtra(
                Constants.INTENT_COMPOSE_ATTACH, false);
        if (isAttachVideo) {
            mRecordBtn.setText(getString(R.string.stop));
            mCameraMode.setChecked(true);
            mRecordBtn.setText(getString(R.string.start));
            mFlashBtn.setVisibility(View.INVISIBLE);
            ComposeMessageActivity.isRecordVideo = true;
        } else {
            mRecordBtn.setText(getString(R.string.take));
            mRecordTime.setVisibility(View.GONE);
            mCameraMode.setChecked(false);
            ComposeMessageActivity.isRecordVideo = false;
            mFlashBtn.setVisibility(View.VISIBLE);
        }

        initCamera();

        // Stored as a long literal because displayRecordTime casts the tag to Long.
        mRecordTime.setTag(0l);

        mFlashBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);
        mSwitchCameraBtn.setOnClickListener(this);
        // Attached last so the setChecked calls above do not trigger the camera restart in
        // onCheckedChanged.
        mCameraMode.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mCameraMode.isChecked()) {
            ComposeMessageActivity.isRecordVideo = true;
            mRecordBtn.setText(getString(R.string.start));
            mRecordTime.setVisibility(View.VISIBLE);
            mFlashBtn.setVisibility(View.INVISIBLE);
        } else {
            ComposeMessageActivity.isRecordVideo = false;
            mRecordBtn.setText(getString(R.string.take));
            mRecordTime.setVisibility(View.GONE);
            mFlashBtn.setVisibility(View.VISIBLE);
        }

        // The camera is torn down and reopened because startPreview builds a recorder only in
        // video mode; lock reclaims the camera from any recorder before release.
        if (mCamera != null) {

            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }

            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mMediaRecorder = null;
            mCamera = null;
            openCamera();
            startPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume this is false, so the first preview comes from the layout listener
        // instead.
        if (isSurfaceCreated) {
            openCamera();
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopRecord resets only the timer and controls; the recorder and camera are released just
        // below, with camera failures only logged.
        stopRecord();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        try {
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
        } catch (Exception e) {
            LogUtil.e("OnPause", "Stop preview");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /******************* Event callback utils ****************************/
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.record_flash_btn:
                changeFlashSetting();
                break;

            case R.id.record_pick_from_gallery:
                // The picker's type follows the mode, and FLAG_ACTIVITY_FORWARD_RESULT sends the
                // picked result to whoever started this activity, which finishes right away.
                final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                if (mCameraMode.isChecked()) {
                    photoPickerIntent.setType("video/*");
                } else {
                    photoPickerIntent.setType("image/*");
                }

                photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(photoPickerIntent);
                finish();
                break;

            case R.id.record_switch_camera_btn:
                switchCamera();
                break;

            case R.id.record_btn:
                if (mCameraMode.isChecked()) {
                    doRecordingAction();
                }
                else {
                    // In photo mode the JPEG bytes arrive in mPictureCallback; the raw-data
                    // callback is not requested.
                    mCamera.takePicture(mShutterCallback, null, mPictureCallback);
                }
                break;

            case R.id.record_cancel_btn:
                finish();
                break;
        }
    }

    /******************* Business logical utils ****************************/
    private void stopRecord() {
        // Returns the controls to idle and clears the elapsed time; the recorder and camera are
        // left untouched.
        mRecordBtn.setSelected(false);
        isRecordingVideo = false;
        mRecordTime.setText("00:00");
        mRecordTime.setTag(0l);
        mRecordBtn.setText(getString(mCameraMode.isChecked() ? R.string.start : R.string.take));
        if (mRecordTimer != null)
            mRecordTimer.cancel();
    }

    private void doRecordingAction() {
        // Stopping cancels the timer and disables the button so repeated taps cannot reach stop
        // while it runs.
        if (isRecordingVideo) {
            if (mRecordTimer != null)
                mRecordTimer.cancel();
            mRecordBtn.setSelected(false);
            mRecordBtn.setEnabled(false);
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // A stop before any data arrived leaves no usable file; the recorder is prepared
                // again so that the user can record anew.
                mMediaRecorder.reset();
                stopRecord();
                mRecordBtn.setEnabled(true);
                initVideoRecorder();
                return;
            }
            mMediaRecorder.reset();
            // The path comes from the same VIDEO_NAME argument that initVideoRecorder gives to
            // setOutputFile.
            openPreview("video", Utilities.createFile(
                    Constants.VIDEO_NAME, false).getPath());
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Starting needs a recorder already prepared by startPreview, which only builds one in
            // video mode; without one the can't-open alert shows.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                mMediaRecorder.start();
            } catch (Exception e) {
                Utilities.showAlertDialog(this, "", getString(R.string.dialog_can_not_open_camera),
                        getString(R.string.ok), "", null, null, false);
                return;
            }
            // The timer starts only after start succeeds, and the mode, flash, gallery and switch
            // controls are hidden until the screen leaves.
            displayRecordTime();
            isRecordingVideo = true;
            mRecordBtn.setSelected(true);
            mRecordBtn.setText(getString(R.string.stop));
            mFlashBtn.setVisibility(View.GONE);
            mCameraMode.setVisibility(View.GONE);
            mGalleryBtn.setVisibility(View.GONE);
            mSwitchCameraBtn.setVisibility(View.GONE);
        }
    }

    private void openPreview(String mediaType, String mediaPath) {
        Intent previewIntent = new Intent(this, MediaPreviewActivity.class);
        previewIntent.putExtra(Constants.INTENT_COMPOSE_ATTACH, mediaType);
        previewIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        previewIntent.putExtra(Constants.INTENT_ATTACHED_MEDIA_PATH, mediaPath);
        startActivity(previewIntent);
        finish();
    }

    /**
     * @return the rotation to rotate the preview image in order to be shown.
     */
    private int getCameraRotation() {
        // getRotation returns 0 to 3, so this gives degrees. Front camera: orientation 270 with
        // display 90 gives (270 - 90 + 360) % 360 = 180; back camera: orientation 90 with display
        // 0 gives 90.
        int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCamera, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - rotation + 360) % 360;
        } else { // back-facing camera
            rotation = (info.orientation + rotation) % 360;
        }
        return rotation;
    }

    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte data[], Camera camera) {
            try {
                // The bytes are written to the same path that is then passed to the preview. On
                // failure the trace is printed and the screen stays open with the preview restarted.
                String imagePath = Utilities.createFile(Constants.IMAGE_NAME, false).getPath();
                // The stream is closed in the finally block even when write throws.
                FileOutputStream os = new FileOutputStream(imagePath);
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
                openPreview("image", Utilities.createFile(Constants.IMAGE_NAME, false)
                        .getPath());
            } catch (Exception e) {
                e.printStackTrace();
                camera.startPreview();
            }
        }
    };

    /** Change flash ***/
    private void changeFlashSetting() {
        if (mCamera != null) {
            Camera.Parameters params = null;
            try {
                params = mCamera.getParameters();
            } catch (Exception ignored) {
            }

            if (params == null) {
                Utilities.showAlertDialog(
                        this,
                        "",
                        getString(R.string.dialog_can_not_change_setting),
                        getString(R.string.ok), "", null, null, false);
                return;
            }

            // Each tap advances the mode: 0 (on) to 1 (off), 1 to 2 (auto), 2 back to 0; the label
            // names the new mode, and the index is saved so the next launch starts there.
            int currentMode = (Integer) mFlashBtn.getTag();
            if (currentMode == 0) {
                currentMode = 1;
                mFlashBtn.setText(getString(R.string.off));
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (currentMode == 1) {
                currentMode = 2;
                mFlashBtn.setText(getString(R.string.auto));
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                currentMode = 0;
                mFlashBtn.setText(getString(R.string.on));
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            mCamera.setParameters(params);
            mFlashBtn.setTag(currentMode);
            CustomPreferences.setPreferences(Constants.PREF_CAMERA_FLASH_SETTING,
                    currentMode);
        }
    }

    private void setFlash() {
        // Only updates the label; startPreview applies the matching flash mode to the camera.
        int currentMode = (Integer) mFlashBtn.getTag();
        if (currentMode == 0) {
            mFlashBtn.setText(getString(R.string.on));
        } else if (currentMode == 1) {
            mFlashBtn.setText(getString(R.string.off));
        } else {
            mFlashBtn.setText(getString(R.string.auto));
        }
    }

    /** Display record time **/
    private void displayRecordTime() {
        // The Handler is bound to the main thread, so the timer thread only posts and the label is
        // changed on the UI thread.
        final Handler handler = new Handler();
        mRecordTimer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick adds 1000 ms; at 75000 ms the minutes are 1 and the seconds 75
                        // - 60 = 15, giving "01:15".
                        long recordTime = (Long) mRecordTime.getTag() + 1000;
                        mRecordTime.setTag(recordTime);
                        String recordTimeStr = String.format("%02d:%02d", TimeUnit.MILLISECONDS
                                        .toMinutes(recordTime),
                                TimeUnit.MILLISECONDS.toSeconds(recordTime)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(recordTime))
                        );
                        mRecordTime.setText(recordTimeStr);
                    }
                });
            }
        };

        // The first tick comes one second after start, then once per second.
        mRecordTimer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Switch camera between front and back
     */
    private void switchCamera() {
        if (mCamera != null) {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }

            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mMediaRecorder = null;
            mCamera = null;

            // With two cameras the index alternates between 0 and 1; the button is disabled in
            // initCamera when only one exists.
            if (mCurrentCamera == 0) {
                mCurrentCamera = 1;
            } else {
                mCurrentCamera = 0;
            }
            openCamera();
            startPreview();
        }
    }

    private void resizeSurfaceView(Camera.Size previewSize) {
        // Preview sizes are landscape, so for a portrait surface width and height are swapped,
        // then the view is scaled to fill the height and, if that overflows, to fit the width.
        // Preview 640x480 on a 1080x1280 surface swaps to 480x640, scale 640/1280 = 0.5, width 960
        // fits, so the view becomes 960x1280.
        int surfaceWidth = previewSize.width;
        int surfaceHeight = previewSize.height;
        if (mSurfaceH > mSurfaceW && surfaceWidth > surfaceHeight) {
            int tempSize = surfaceHeight;
            surfaceHeight = surfaceWidth;
            surfaceWidth = tempSize;
        }
        float scale = ((float) (surfaceHeight)) / mSurfaceH;
        surfaceWidth = (int) (surfaceWidth / scale);
        surfaceHeight = mSurfaceH;

        if (surfaceWidth > mSurfaceW) {
            scale = ((float) (surfaceWidth)) / mSurfaceW;
            surfaceHeight = (int) (surfaceHeight / scale);
            surfaceWidth = mSurfaceW;
        }
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        mSurfaceView.setLayoutParams(params);
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            // The display is fixed at 90 degrees for a portrait screen, while setRotation below
            // sets the rotation stored with captured pictures.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters cameraParams = mCamera.getParameters();
            try {
                cameraParams.setRotation(getCameraRotation());
            } catch (Exception ignore) {
                LogUtil.e("startPreview", ignore.getMessage());
            }
            List<Camera.Size> listSizes = cameraParams.getSupportedPreviewSizes();
            // If no supported size fits, previewSize is null, and the exception from the next line
            // lands in the catch that shows the alert.
            Camera.Size previewSize = getOptimalPreviewSize(listSizes, mSurfaceW, mSurfaceH);
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            // The saved flash mode shown on the flash button, where this camera supports it.
            String flashMode = new String[] {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_AUTO}[(Integer) mFlashBtn.getTag()];
            if (cameraParams.getSupportedFlashModes() != null && cameraParams.getSupportedFlashModes().contains(flashMode))
                cameraParams.setFlashMode(flashMode);
            // Parameters must be set before startPreview; the recorder is prepared only after the
            // preview runs.
            mCamera.setParameters(cameraParams);
            resizeSurfaceView(previewSize);
            mCamera.startPreview();
            if (mCameraMode.isChecked()) {
                initVideoRecorder();
            }
        } catch (Exception e) {
            Utilities.showAlertDialog(this, "", getString(R.string.dialog_can_not_open_camera),
                    getString(R.string.ok), "", null, null, false);
        }
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Sort the list by width in descending order
        if (sizes != null) {
            // Sorts the camera's list in place, widest first, so the first match is the largest
            // size that fits.
            Collections.sort(sizes, new Comparator<Camera.Size>() {

                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return rhs.width - lhs.width;
                }

            });
            // Width becomes the larger side to match landscape sizes. For a 720x1280 target and
            // sizes 1920x1080, 1280x720, 640x480, the target becomes 1280x720 and 1280x720 is
            // returned; null comes back when sizes is null or none fits.
            if (height > width) {
                int tempSize = height;
                height = width;
                width = tempSize;
            }
            for (Camera.Size size : sizes) {
                if ((size.width <= width) && (size.height <= height))
                    return size;
            }
        }
        return null;
    }

    private void initCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            if (cameraCount == 1) {
                mSwitchCameraBtn.setEnabled(false);
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Stops at the first back-facing camera; if none exists, the loop leaves the last
            // index.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCurrentCamera = i;
                    break;
                }
                mCurrentCamera = i;
            }

            ViewTreeObserver vto = mSurfaceView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener runs on every layout, but the zero check lets only the first
                    // one record the size and post startPreview after 500 ms.
                    if (mSurfaceH == 0) {
                        mSurfaceH = mSurfaceView.getHeight();
                        mSurfaceW = mSurfaceView.getWidth();

                        isSurfaceCreated = true;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPreview();
                            }
                        }, 500);
                    }
                }
            });

            // Push buffers is the surface type the camera preview needs on older Android versions;
            // newer ones ignore it.
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            openCamera();
        } else {
            // With no camera, nothing is opened and the record and switch buttons are disabled.
            Toast.makeText(this, getString(R.string.dialog_can_not_open_camera),
                    Toast.LENGTH_LONG).show();
            mRecordBtn.setEnabled(false);
            mSwitchCameraBtn.setEnabled(false);
        }
    }

    private void openCamera() {
        try {
            // On failure mCamera keeps its previous value and an alert is shown.
            mCamera = Camera.open(mCurrentCamera);
        } catch (Exception e) {
            Utilities.showAlertDialog(
                    this,
                    "",
                    getString(R.string.dialog_can_not_open_camera),
                    getString(R.string.ok), "", null, null, false);
        }
    }

    private void initVideoRecorder() {
        if (mCamera == null) {
            openCamera();
        }

        // unlock hands the camera to MediaRecorder; the teardown paths call lock before release to
        // take it back.
        mCamera.unlock();

        // The existing recorder is reused after a reset, as in the failed-stop path, otherwise a
        // new one is made.
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        try {
            // The 480p profile is tried first at 1.5 Mbit/s; if getting or applying it throws, the
            // high-quality profile is used at 2.4 Mbit/s.
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            mMediaRecorder.setVideoEncodingBitRate(1500000);
        } catch (Exception e) {
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            mMediaRecorder.setVideoEncodingBitRate(2400000);
        }
        // 900000 ms is 15 minutes; the size limit is 157286400 bytes.
        mMediaRecorder.setMaxDuration(900000);
        mMediaRecorder.setMaxFileSize(150 * 1024 * 1024); // The size not exceed 150MB

        try {
            // The hint uses the same rotation as pictures, so players can show the video upright.
            mMediaRecorder.setOrientationHint(getCameraRotation());
        } catch (Exception ignore) {
            LogUtil.e("initVideoRecorder", ignore.getMessage());
        }

        mMediaRecorder.setOutputFile(Utilities.createFile(
                Constants.VIDEO_NAME, false).getPath());

        try {
            // A failed prepare is only logged; a later start on this recorder throws and shows the
            // can't-open alert.
            mMediaRecorder.prepare();
        } catch (Exception e) {
            LogUtil.e("initVideoRecorder", e.getMessage());
        }
    }
}
