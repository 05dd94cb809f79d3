// Stand-in for android.support.v7.app.ActionBar (appcompat-v7), over android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Passes each call to the framework action bar.
 */
public class ActionBar {
    /**
     * Unlike appcompat's abstract ActionBar, every call here just goes to this framework action
     * bar.
     */
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        mActionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setIcon(int resId) {
        mActionBar.setIcon(resId);
    }

    public void hide() {
        mActionBar.hide();
    }
}
