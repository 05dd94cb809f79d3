package com.cyneren.imagecrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cyneren.utilities.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the largest centred region of the asked shape out of the source picture, scales it down to
 * at most the asked size, writes it as JPEG to the output Uri and returns RESULT_OK. Any failure
 * returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int aspectX = getIntent().getIntExtra(Crop.EXTRA_ASPECT_X, 1);
        int aspectY = getIntent().getIntExtra(Crop.EXTRA_ASPECT_Y, 1);
        int maxX = getIntent().getIntExtra(Crop.EXTRA_MAX_X, 0);
        int maxY = getIntent().getIntExtra(Crop.EXTRA_MAX_Y, 0);
        try {
            Bitmap picture = decode(source, maxX, maxY);
            int w = picture.getWidth();
            int h = picture.getHeight();
            // Largest region of the asked shape that fits, centred.
            int cropW = w;
            int cropH = (int) ((long) w * aspectY / aspectX);
            if (cropH > h) {
                cropH = h;
                cropW = (int) ((long) h * aspectX / aspectY);
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
            if (maxX > 0 && maxY > 0 && (cropW > maxX || cropH > maxY)) {
                float scale = Math.min((float) maxX / cropW, (float) maxY / cropH);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropW * scale)),
                        Math.max(1, Math.round(cropH * scale)), true);
            }
            OutputStream out = getContentResolver().openOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK);
        } catch (Exception e) {
            LogUtil.e("Crop image", e.getMessage());
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Decodes the source sub-sampled by powers of two, keeping it at least the asked size.
     */
    private Bitmap decode(Uri source, int maxX, int maxY) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        if (maxX > 0 && maxY > 0) {
            while (options.outWidth / (sample * 2) >= maxX && options.outHeight / (sample * 2) >= maxY) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(source);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IllegalArgumentException("Not a picture: " + source);
        }
        return bitmap;
    }
}
