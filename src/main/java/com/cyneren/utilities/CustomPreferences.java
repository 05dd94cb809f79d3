/*
 * Keeps one app-wide SharedPreferences file and its editor in static fields. init stores the
 * context and opens the file. The String getter and setter call refresh to reopen it from that
 * stored context on every call. The boolean, int, long and float ones use whatever the last init
 * or refresh left, doing nothing or returning the default if that is null. Each setter commits
 * synchronously.
 */
package com.cyneren.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomPreferences {

    private static SharedPreferences mSharedPre;
    private static SharedPreferences.Editor mEditor;

    public static final String CUSTOM_PREFERENCES = "com.getinfinityapp.preferences";

    private static Context mContext;

    public static void init(Context ctx) {

        mContext = ctx;
        if (ctx != null) {

            if (mSharedPre == null) {
                mSharedPre = ctx.getSharedPreferences(CUSTOM_PREFERENCES,
                        Context.MODE_PRIVATE);
            }
            // A fresh editor is taken even when the preferences object is reused from an earlier
            // init.
            mEditor = mSharedPre.edit();
        } else {
            // A null context clears both fields, which turns later setters into no-ops and makes
            // getters fall back.
            mEditor = null;
            mSharedPre = null;
        }
    }

    private static void refresh() {

        if (mContext != null) {
            mSharedPre = mContext.getSharedPreferences(CUSTOM_PREFERENCES,
                    Context.MODE_PRIVATE);
            mEditor = mSharedPre.edit();
        } else {
            mEditor = null;
            mSharedPre = null;
        }
    }

    /**
     * Synchronized on the class because all setters share the single static editor.
     */
    public synchronized static void setPreferences(String key, String value) {

        refresh();
        if (mEditor != null) {
            mEditor.putString(key, value);
            mEditor.commit();
        }
    }

    public static String getPreferences(String key, String defaultValue) {

        refresh();
        if (mSharedPre != null) {
            return mSharedPre.getString(key, defaultValue);
        }

        // Unlike the other getters, this returns null rather than defaultValue when no context has
        // been set.
        return null;
    }

    public synchronized static void setPreferences(String key, boolean value) {

        // There is no refresh here, so this works only after init or a String call has set the
        // editor.
        if (mEditor != null) {
            mEditor.putBoolean(key, value);
            mEditor.commit();
        }
    }

    public static boolean getPreferences(String key, boolean defaultValue) {

        if (mSharedPre != null) {
            return mSharedPre.getBoolean(key, defaultValue);
        }

        return defaultValue;
    }

    public synchronized static void setPreferences(String key, int value) {

        if (mEditor != null) {
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    public static int getPreferences(String key, int defaultValue) {

        if (mSharedPre != null) {
            return mSharedPre.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public synchronized static void setPreferences(String key, long value) {

        if (mEditor != null) {
            mEditor.putLong(key, value);
            mEditor.commit();
        }
    }

    public static long getPreferences(String key, long defaultValue) {

        if (mSharedPre != null) {
            return mSharedPre.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public synchronized static void setPreferences(String key, float value) {

        if (mEditor != null) {
            mEditor.putFloat(key, value);
            mEditor.commit();
        }
    }

    public static float getPreferences(String key, float defaultValue) {

        if (mSharedPre != null) {
            return mSharedPre.getFloat(key, defaultValue);
        }
        return defaultValue;
    }
}
