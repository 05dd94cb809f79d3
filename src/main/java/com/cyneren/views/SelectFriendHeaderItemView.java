/*
 * Builds a vertical column in code, with a 48 dp avatar above a centred label, and can fill both
 * from the android:text attribute in layout XML. It implements Checkable with one boolean whose
 * state shows only as a green or transparent background, and toggle goes through setChecked.
 * Owners reach the two children through the getters to set other users' names and initials.
 */
package com.cyneren.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A recipient choice in the select-friends header: an avatar above a name. The checked state is
 * shown by the background; the owner toggles it, a click does not.
 */
public class SelectFriendHeaderItemView extends LinearLayout implements Checkable {

    private static final int CHECKED_COLOR = Color.rgb(0x8B, 0xC3, 0x4A);

    private UserImageWithTextView mImageView;
    private TextView mTextView;
    private boolean mChecked;

    public SelectFriendHeaderItemView(Context context) {
        super(context);
        init(null);
    }

    public SelectFriendHeaderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 48 dp to pixels: a density of 2.0 gives 96 px, and 1.5 gives 72.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        mImageView = new UserImageWithTextView(getContext());
        addView(mImageView, new LayoutParams(size, size));
        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A label given in the layout (android:text), e.g. "Me", is shown with its initial.
        if (attrs != null) {
            // Only android.R.attr.text is asked for, so index 0 is that attribute; the array is
            // recycled right after the read, as TypedArray requires.
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence label = a.getText(0);
            a.recycle();
            // A missing or empty label leaves both children blank instead of failing on charAt(0).
            if (label != null && label.length() > 0) {
                mTextView.setText(label);
                mImageView.setText(Character.toUpperCase(label.charAt(0)));
            }
        }
    }

    public TextView getTextView() {
        return mTextView;
    }

    public UserImageWithTextView getImageView() {
        return mImageView;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Setting the background replaces any background given to this view elsewhere.
        setBackgroundColor(checked ? CHECKED_COLOR : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
