/*
 * Decodes an image file off the UI thread and sets it on an ImageView held only weakly, so a view
 * discarded meanwhile is not kept alive or updated.
 */
package com.cyneren.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SetImageBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> mImageViewReference;
    private int mWidth, mHeight;

    public SetImageBitmapAsyncTask(ImageView imgview, int w, int h) {
        mWidth = w;
        mHeight = h;
        mImageViewReference = new WeakReference<ImageView>(imgview);
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {

        final String filePath = params[0];
        // A zero width or height means no target size, so the full-size file is decoded; otherwise
        // Utilities.decodeFile gets the requested size.
        return mWidth != 0 && mHeight != 0 ? Utilities.decodeFile(filePath,
                mWidth, mHeight) : BitmapFactory.decodeFile(filePath);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed decode returns null and leaves the view unchanged.
        if (bitmap != null) {
            final ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

}
