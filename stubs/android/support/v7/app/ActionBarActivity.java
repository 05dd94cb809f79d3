// Stand-in for android.support.v7.app.ActionBarActivity (appcompat-v7), over the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/**
 * An Activity whose support action bar is the framework action bar of its theme.
 */
public class ActionBarActivity extends Activity {

    /**
     * The framework action bar, wrapped; null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(this);
    }
}
