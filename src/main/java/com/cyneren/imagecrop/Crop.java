package com.cyneren.imagecrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the request for the crop screen: new Crop(source).withAspect(x, y).asSquare()
 * .output(uri).start(activity). The result comes back to the activity with {@link #REQUEST_CROP}.
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;

    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_MAX_X = "max_x";
    static final String EXTRA_MAX_Y = "max_y";

    private final Intent mCropIntent;

    public Crop(Uri source) {
        mCropIntent = new Intent();
        mCropIntent.setData(source);
    }

    /**
     * The shape of the cut, x wide by y high. The numbers are also the largest size in pixels the
     * result may have (500, 500 gives at most 500 x 500).
     */
    public Crop withAspect(int x, int y) {
        mCropIntent.putExtra(EXTRA_ASPECT_X, x);
        mCropIntent.putExtra(EXTRA_ASPECT_Y, y);
        mCropIntent.putExtra(EXTRA_MAX_X, x);
        mCropIntent.putExtra(EXTRA_MAX_Y, y);
        return this;
    }

    /**
     * A square cut; the largest size set by withAspect is kept.
     */
    public Crop asSquare() {
        mCropIntent.putExtra(EXTRA_ASPECT_X, 1);
        mCropIntent.putExtra(EXTRA_ASPECT_Y, 1);
        return this;
    }

    /**
     * Where the cropped JPEG is written.
     */
    public Crop output(Uri output) {
        mCropIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public void start(Activity activity) {
        mCropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(mCropIntent, REQUEST_CROP);
    }
}
