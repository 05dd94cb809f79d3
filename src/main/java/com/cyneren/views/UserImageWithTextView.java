/*
 * Stacks two full-size children in a frame: a grey square showing one centred white character
 * underneath, and an image view on top that the caller's image loader fills from a URL. Until an
 * image is drawn, the character shows through the empty image view. An optional click listener
 * starts the media preview screen with the image URL in the intent.
 */
package com.cyneren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.constants.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Avatar: the user's initial on a coloured square, with the user's photo drawn over it once loaded.
 */
public class UserImageWithTextView extends FrameLayout {

    private TextView mTextView;
    private ImageView mImageView;

    public UserImageWithTextView(Context context) {
        super(context);
        init();
    }

    public UserImageWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setBackgroundColor(Color.GRAY);
        // Added first so it sits underneath, since FrameLayout draws later children over earlier
        // ones.
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added second so a loaded image covers the character; CENTER_CROP fills the square and
        // crops the longer side rather than distorting it.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setText(char initial) {
        mTextView.setText(String.valueOf(initial));
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * The caller's loader and options control caching and placeholders; this view only supplies
     * its image view as the target.
     */
    public void displayImage(String url, ImageLoader imageLoader, DisplayImageOptions options) {
        imageLoader.displayImage(url, mImageView, options);
    }

    /**
     * A click opens the photo full screen.
     */
    public void setOnclick(final Activity activity, final String imageUrl) {
        // Replaces any earlier listener; the activity and URL are captured now, so a later change
        // of photo needs this method called again.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MediaPreviewActivity.class);
                intent.putExtra(Constants.INTENT_PROFILE_IMG, imageUrl);
                activity.startActivity(intent);
            }
        });
    }
}
