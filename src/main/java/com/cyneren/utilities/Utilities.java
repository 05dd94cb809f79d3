package com.cyneren.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyneren.R;
import com.cyneren.activities.InviteActivity;
import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.entities.UserEntity;
import com.cyneren.views.UserImageWithTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens and adapters.
 */
public class Utilities {

    /**
     * The one fixed file of this name in the app folder on external storage, as a file:// Uri.
     * With recreate the old file is deleted and an empty one made in its place.
     */
    public static Uri createFile(String name, boolean recreate) {
        File folder = new File(Environment.getExternalStorageDirectory() + Constants.APP_FOLDER);
        folder.mkdirs();
        File file = new File(folder, name);
        if (recreate) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtil.e("createFile", e.getMessage());
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Decodes the file sub-sampled so that it is still at least about width x height; null when it
     * cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Safe on null and on dialogs already gone.
     */
    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e("Dismiss dialog", e.getMessage());
        }
    }

    /**
     * Decodes the file off the main thread and shows it; 0 x 0 decodes at full size.
     */
    public static void displayBitmap(ImageView imageView, String path, int width, int height) {
        new SetImageBitmapAsyncTask(imageView, width, height).execute(path);
    }

    /**
     * Full English names of all countries, sorted.
     */
    public static List<String> getCountryList() {
        List<String> countries = new ArrayList<String>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        Collections.sort(countries);
        return countries;
    }

    /**
     * The device's country as a full English name; Constants.DEFAULT_COUNTRY when the locale names
     * none.
     */
    public static String getCurrentCountryName(Context context) {
        String country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
        return country.equals("") ? Constants.DEFAULT_COUNTRY : country;
    }

    /**
     * File-system path of a media content:// Uri. Throws when the Uri cannot be resolved.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        } finally {
            cursor.close();
        }
    }

    /**
     * Time left until the date in its largest unit, e.g. "3 days", "5 hours", "10 minutes".
     */
    public static String getRemainTime(Date date) {
        long diff = Math.max(0, date.getTime() - System.currentTimeMillis());
        long days = diff / DateUtils.DAY_IN_MILLIS;
        if (days > 0) {
            return days + (days == 1 ? " day" : " days");
        }
        long hours = diff / DateUtils.HOUR_IN_MILLIS;
        if (hours > 0) {
            return hours + (hours == 1 ? " hour" : " hours");
        }
        long minutes = diff / DateUtils.MINUTE_IN_MILLIS;
        return minutes + (minutes == 1 ? " minute" : " minutes");
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago".
     */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The user saved by saveUserInfo; fields never saved are "".
     */
    public static UserEntity getSavedUserInfo() {
        UserEntity user = new UserEntity();
        user.setId(CustomPreferences.getPreferences(Constants.PREF_USER_ID, ""));
        user.setToken(CustomPreferences.getPreferences(Constants.PREF_USER_TOKEN, ""));
        user.setFirstName(CustomPreferences.getPreferences(Constants.PREF_USER_FIRST_NAME, ""));
        user.setLastName(CustomPreferences.getPreferences(Constants.PREF_USER_LAST_NAME, ""));
        user.setEmail(CustomPreferences.getPreferences(Constants.PREF_USER_EMAIL, ""));
        user.setCountry(CustomPreferences.getPreferences(Constants.PREF_USER_COUNTRY, ""));
        user.setRegion(CustomPreferences.getPreferences(Constants.PREF_USER_REGION, ""));
        user.setFacebookId(CustomPreferences.getPreferences(Constants.PREF_USER_FACEBOOK_ID, ""));
        user.setTwitterId(CustomPreferences.getPreferences(Constants.PREF_USER_TWITTER_ID, ""));
        return user;
    }

    public static void saveUserInfo(UserEntity user) {
        CustomPreferences.setPreferences(Constants.PREF_USER_ID, user.getId());
        CustomPreferences.setPreferences(Constants.PREF_USER_TOKEN, user.getToken());
        CustomPreferences.setPreferences(Constants.PREF_USER_FIRST_NAME, user.getFirstName());
        CustomPreferences.setPreferences(Constants.PREF_USER_LAST_NAME, user.getLastName());
        CustomPreferences.setPreferences(Constants.PREF_USER_EMAIL, user.getEmail());
        CustomPreferences.setPreferences(Constants.PREF_USER_COUNTRY, user.getCountry());
        CustomPreferences.setPreferences(Constants.PREF_USER_REGION, user.getRegion());
        CustomPreferences.setPreferences(Constants.PREF_USER_FACEBOOK_ID, user.getFacebookId());
        CustomPreferences.setPreferences(Constants.PREF_USER_TWITTER_ID, user.getTwitterId());
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * If one of the links is a YouTube video, its thumbnail is shown in the layout and opens the
     * video on click. Returns whether one was found.
     */
    public static boolean getYoutubeLink(final Activity activity, URLSpan[] urls, ImageLoader imageLoader,
                                         DisplayImageOptions options, RelativeLayout youtubeLayout) {
        for (URLSpan span : urls) {
            final String url = span.getURL();
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost();
            String videoId = null;
            if (host.endsWith("youtube.com") && "/watch".equals(uri.getPath())) {
                videoId = uri.getQueryParameter("v");
            } else if (host.endsWith("youtu.be") && uri.getPathSegments().size() > 0) {
                videoId = uri.getPathSegments().get(0);
            }
            if (videoId != null && !videoId.equals("")) {
                // Rows are recycled: the thumbnail view added on an earlier bind is reused.
                ImageView thumb = (ImageView) youtubeLayout.findViewWithTag("youtube_thumb");
                if (thumb == null) {
                    thumb = new ImageView(activity);
                    thumb.setTag("youtube_thumb");
                    thumb.setAdjustViewBounds(true);
                    youtubeLayout.addView(thumb, 0, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                imageLoader.displayImage(String.format(ApiConstants.URL_YOUTUBE_THUMBNAIL_LARGE, videoId),
                        thumb, options);
                youtubeLayout.setVisibility(View.VISIBLE);
                youtubeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * If one of the links is a Vine video (vine.co/v/<id>), its player page is loaded into the
     * WebView and shown.
     */
    public static void setVineVideo(URLSpan[] urls, WebView webView) {
        for (URLSpan span : urls) {
            Uri uri = Uri.parse(span.getURL());
            String host = uri.getHost() == null ? "" : uri.getHost();
            List<String> segments = uri.getPathSegments();
            if (host.endsWith("vine.co") && segments.size() > 1 && segments.get(0).equals("v")) {
                webView.loadUrl(String.format(ApiConstants.URL_VINE_VIDEO, segments.get(1)));
                webView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Shows the count on the badge; a count of 0 hides it.
     */
    public static void setupNumberView(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the name's first letter, upper case, on the avatar; blank for an empty name.
     */
    public static void setProfileText(UserImageWithTextView imageView, String name) {
        if (name == null || name.equals("")) {
            imageView.setText(' ');
        } else {
            imageView.setText(Character.toUpperCase(name.charAt(0)));
        }
    }

    /**
     * The platform's Roboto ("sans-serif") in the given style, e.g. Typeface.NORMAL.
     */
    public static void setRobotoFont(Context context, int typefaceStyle, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", typefaceStyle));
    }

    /**
     * An "" title shows none and an "" negative text no negative button. A null listener makes
     * its button just close the dialog.
     */
    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveText, String negativeText,
                                       DialogInterface.OnClickListener onPositive,
                                       DialogInterface.OnClickListener onNegative, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!title.equals("")) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositive);
        if (!negativeText.equals("")) {
            builder.setNegativeButton(negativeText, onNegative);
        }
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Shows the phone's contacts to add or invite, in a dialog. The flag is not read (both
     * callers pass true). onDismiss, if given, runs when the dialog closes.
     */
    public static void showInviteDialog(Activity activity, boolean flag, ImageLoader imageLoader,
                                        DisplayImageOptions options,
                                        DialogInterface.OnDismissListener onDismiss) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_invite);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ListView listView = (ListView) dialog.findViewById(R.id.invite_friends_list_view);
        InviteActivity.loadContacts(activity, listView, imageLoader, options);
    }

    /**
     * "Take a picture" starts the camera writing into the fixed image.jpg (cameraRequestCode);
     * "Choose from gallery" picks an image (galleryRequestCode, the Uri comes back as the data).
     */
    public static void showPickerImageDialog(final Activity activity, final int cameraRequestCode,
                                             final int galleryRequestCode) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_images);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.findViewById(R.id.dialog_take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createFile(Constants.IMAGE_NAME, true));
                activity.startActivityForResult(intent, cameraRequestCode);
            }
        });
        dialog.findViewById(R.id.dialog_choose_from_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                activity.startActivityForResult(intent, galleryRequestCode);
            }
        });
        dialog.show();
    }
}
