// Stand-in for com.jalvizo.imoji.sdk.OutlineRenderer (the rest of the Imoji SDK): draws an Imoji with its outline.
package com.jalvizo.imoji.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the source on a bitmap larger by the outline width on each side, over copies of its
 * shape in the outline colour shifted in eight directions, so the shape gets a solid border.
 */
class OutlineRenderer {
    private final Bitmap source;
    private final OutlineOptions options;
    private final int width;

    OutlineRenderer(Context context, Bitmap source, OutlineOptions options) {
        this.source = source;
        this.options = options;
        this.width = Math.round(options.widthDp * context.getResources().getDisplayMetrics().density);
    }

    Bitmap render() {
        Bitmap outlined = Bitmap.createBitmap(source.getWidth() + 2 * width, source.getHeight() + 2 * width,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outlined);
        Bitmap shape = source.extractAlpha();
        Paint paint = new Paint();
        paint.setColor(options.color);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                canvas.drawBitmap(shape, width + dx * width, width + dy * width, paint);
            }
        }
        shape.recycle();
        canvas.drawBitmap(source, width, width, null);
        return outlined;
    }
}
