package com.cyneren.utilities;

import android.util.Log;

/**
 * Error logging that accepts a null message (Log.e itself would throw on one).
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
