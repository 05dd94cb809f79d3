/*
 * Shows one digit as centred text; a changed digit replaces the text and, if asked, slides down
 * into place from half the view's height above, over 200 ms.
 */
package com.cyneren.views.flipviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * One digit of the countdown. A changed digit can flip in from above.
 */
public class FlipSpinner extends TextView {

    /**
     * Starts at -1 so the first setDigit, even with 0, is treated as a change.
     */
    private long mDigit = -1;

    public FlipSpinner(Context context) {
        super(context);
        init();
    }

    public FlipSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setText("0");
    }

    public void setDigit(long digit, boolean animate) {
        // Repeating the same value returns early, so calling this on every tick only redraws and
        // animates digits that changed.
        if (digit == mDigit) {
            return;
        }
        mDigit = digit;
        setText(String.valueOf(digit));
        if (animate) {
            // getHeight() is 0 before layout, so an animation started then moves nothing.
            TranslateAnimation flip = new TranslateAnimation(0, 0, -getHeight() / 2f, 0);
            flip.setDuration(200);
            startAnimation(flip);
        }
    }
}
