/*
 * Picasso transformation that draws an outline onto each loaded bitmap with OutlineRenderer and
 * the stored options.
 */
package com.jalvizo.imoji.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

class OutlineTransform implements Transformation {
    private OutlineOptions outlineOptions;
    private Context context;

    public OutlineTransform(Context context, OutlineOptions options) {
        this.outlineOptions = options;
        this.context = context;
    }

    public Bitmap transform(Bitmap source) {
        OutlineRenderer outliner = new OutlineRenderer(context, source, outlineOptions);
        Bitmap outlined = outliner.render();
        // Picasso expects the input to be recycled when a different bitmap is returned, so the
        // source must not be used after this.
        source.recycle();
        return outlined;
    }

    public String key() {
        // Null options give the key "outline"; otherwise the options' toString keeps differently
        // outlined images apart in Picasso's cache.
        return "outline" + (outlineOptions != null ? outlineOptions.toString() : "");
    }
}
