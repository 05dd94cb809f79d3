// Stand-in for com.jalvizo.imoji.sdk.OutlineOptions (the rest of the Imoji SDK): how a thumbnail is outlined.
package com.jalvizo.imoji.sdk;

import android.graphics.Color;

/**
 * A white outline, 3dp wide.
 */
public class OutlineOptions {
    final int color = Color.WHITE;
    final float widthDp = 3;

    @Override
    public String toString() {
        return String.format("OutlineOptions(color=#%08x, width=%sdp)", color, widthDp);
    }
}
