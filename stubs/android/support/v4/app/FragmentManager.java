// Stand-in for android.support.v4.app.FragmentManager (support-v4): only what the date picker needs.
package android.support.v4.app;

import android.app.Activity;

/**
 * The fragment manager of an activity. It keeps the activity, so that dialogs shown through it
 * (the date picker) have their window.
 */
public class FragmentManager {
    private final Activity mActivity;

    public FragmentManager(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
