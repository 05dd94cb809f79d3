/*
 * Sends a composed message and then uploads its media file behind a progress dialog.
 * composeMessage shows a loading dialog and posts the message through BaseApi with the stored user
 * id and token. finishComposeMessage closes that dialog and either shows a failure alert or starts
 * UploadMediaAsyncTask with the returned media id. The task posts the file, shrinking wide images
 * first, and on HTTP 200 opens ProfileActivity and finishes the current screen. The context must
 * be a BaseActivity, because the task and the dismiss listener cast it to set the keep-screen-on
 * flag and to finish it.
 */
package com.cyneren.utilities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyneren.R;
import com.cyneren.activities.BaseActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.apis.BaseApi;
import com.cyneren.constants.Constants;
import com.cyneren.views.CustomLoadingDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMessageCommonCode {

    private Context mCtx;
    private String mTeaser;
    private String mMessage;
    /**
     * Media kind: "image", "audio" or "video" selects an upload extension, and any other value
     * skips the upload.
     */
    private String mMedia;
    private Dialog mDialog;
    /**
     * Path of the media file; for images the file at this path is overwritten with the scaled JPEG
     * before upload.
     */
    private String mMediaPath;
    private String mQueueDate;
    private UploadMediaAsyncTask mUploadAsyncTask;

    public ComposeMessageCommonCode(Context context,
                                    String message, String teaser, String media,
                                    String queueDate, String mediaPath) {

        mCtx = context;
        mMedia = media;
        mTeaser = teaser;
        mMessage = message;
        mQueueDate = queueDate;
        mMediaPath = mediaPath;
    }

    public void composeMessage(final String recipients) {

        mDialog = CustomLoadingDialog.show(mCtx);
        // An unset key falls back to an empty string, which is sent as is.
        String userId = CustomPreferences.getPreferences(
                Constants.PREF_USER_ID, "");
        String userToken = CustomPreferences.getPreferences(
                Constants.PREF_USER_TOKEN, "");
        try {

            BaseApi.getInstance(mCtx).composeMessage(userId, userToken, recipients,
                    mMessage, mTeaser, mMedia, mQueueDate,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // A response without "mediaid" gives an empty id, which still starts
                            // the upload, with an empty segment in the URL (".../upload//jpg").
                            finishComposeMessage(true, response
                                    .optString("mediaid"));
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            finishComposeMessage(false, "");
                        }
                    });
        } catch (JSONException e) {

            // A JSONException while building the request is handled like a network error, so the
            // user gets the same failure alert.
            finishComposeMessage(false, "");
        }
    }

    private void finishComposeMessage(boolean success, String mediaId) {

        // Closed before either branch, so the loading dialog does not stay under the upload's
        // progress dialog or the alert.
        dismissDialog(mDialog);
        if (!success) {
            // show alert
            Utilities.showAlertDialog(mCtx, "",
                    mCtx.getString(R.string.message_send_fail),
                    mCtx.getString(R.string.ok), "", null, null, false);
        } else {

            mUploadAsyncTask = new UploadMediaAsyncTask();
            mUploadAsyncTask.execute(mediaId);
        }
    }

    private void dismissDialog(Dialog dialog) {

        try {
            // Any exception from dismiss, including one from a null dialog, is logged and
            // swallowed so the flow continues.
            dialog.dismiss();
        } catch (Exception e) {

            LogUtil.e("Dismiss dialog", "Dismiss dialog");
        }
    }

    /**
     * Dismissing the progress dialog cancels the upload and clears the keep-screen-on flag, since a
     * cancelled task gets no onPostExecute. After onPostExecute the task has already finished, so
     * the cancel does nothing.
     */
    private DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {

            if (mUploadAsyncTask != null)
                mUploadAsyncTask.cancel(true);
            ((BaseActivity) mCtx).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Runs the upload off the UI thread. The String parameter is the media id, progress values are
     * bytes written, and the result is true for a 200 response or when there is nothing to upload.
     */
    private class UploadMediaAsyncTask extends AsyncTask<String, Long, Boolean> {

        ProgressDialog progressDialog;
        /**
         * Body length in bytes, set in doInBackground just before the request runs; until then it
         * is null.
         */
        Long totalSize;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            ((BaseActivity) mCtx).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progressDialog = new ProgressDialog(mCtx);
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(dialogDismissListener);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Uploading...");
            // This later call overrides setCancelable(false) above, so Back dismisses the dialog
            // and, through dialogDismissListener, cancels the upload.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Long... values) {

            super.onProgressUpdate(values);
            int progress = 0;
            try {
                // Percent of bytes written: 512000 of 2048000 bytes gives 25. The first update is
                // published before totalSize is set, so unboxing null throws and the bar stays at
                // 0.
                progress = (int) ((values[0] / (float) totalSize) * 100);
            } catch (Exception e) {
            }
            progressDialog.setProgress(progress);
        }

        @Override
        protected Boolean doInBackground(final String... mediaIds) {
            final String mediaId = mediaIds[0];
            String strExt = "";
            // Maps the media kind to the file extension used in the upload URL.
            switch (mMedia) {
                case "image":
                    strExt = "jpg";
                    break;

                case "audio":
                    strExt = "mp3";
                    break;

                case "video":
                    strExt = "mp4";
                    break;

                default:
                    break;
            }

            if (strExt.equals("")) {
                // No known media kind means nothing to upload, which counts as success and leads
                // to the profile screen.
                return true;
            } else {

                publishProgress((long) 0);
                boolean result = false;
                try {

                    File file = new File(mMediaPath);

                    // Scale down wide images before uploading
                    if (mMedia.equals("image")) {

                        // A file that cannot be decoded gives null here, and the resulting
                        // exception lands in the outer catch with a false result.
                        Bitmap bigBmp = BitmapFactory.decodeFile(mMediaPath);
                        int width = bigBmp.getWidth();
                        int height = bigBmp.getHeight();

                        // Caps the width at 1024 and keeps the aspect ratio: a 4000x3000 image
                        // becomes 1024x768. Narrower images keep their size but are still
                        // re-encoded.
                        if (width > 1024) {
                            width = 1024;
                            height = (int) (((float) width / (float) bigBmp
                                    .getWidth()) * bigBmp.getHeight());
                        }

                        Bitmap smallBmp = Bitmap.createScaledBitmap(
                                bigBmp, width, height, false);
                        try {
                            // Writes the JPEG over the file at mMediaPath, so the upload below
                            // sends the scaled version; a failure here is only logged and the
                            // upload still proceeds.
                            FileOutputStream outStream = new FileOutputStream(
                                    file);
                            smallBmp.compress(
                                    Bitmap.CompressFormat.JPEG, 90, outStream);
                            outStream.flush();
                            outStream.close();
                            bigBmp.recycle();
                            smallBmp.recycle();
                        } catch (Exception e1) {
                            LogUtil.e("Compress image file",
                                    e1.getMessage());
                        }
                    }

                    HttpParams params = new BasicHttpParams();
                    final HttpClient client = new DefaultHttpClient(
                            params);
                    client.getParams().setParameter(
                            ClientPNames.COOKIE_POLICY,
                            CookiePolicy.RFC_2109);

                    String url = String.format(
                            "https://api.messaging.example/Service.svc/messages/upload/%s/%s", mediaId,
                            strExt);
                    HttpPost request = new HttpPost(url);

                    InfinityFileEntity entity = new InfinityFileEntity(
                            file, HTTP.UTF_8, new WriteListener() {

                        @Override
                        public void registerWrite(
                                long amountOfBytesWritten) {

                            publishProgress(amountOfBytesWritten);
                            // Cancelling the task shuts down the connection manager mid-write,
                            // which makes client.execute fail and ends the task through the catch
                            // below with false.
                            if (isCancelled()) {
                                client.getConnectionManager()
                                        .shutdown();
                            }
                        }
                    });

                    entity.setChunked(true);
                    // The file's length, taken before execute so progress updates during the write
                    // have a denominator.
                    totalSize = entity.getContentLength();
                    request.setEntity(entity);
                    HttpResponse response = client.execute(request);
                    // Only status 200 counts as success; any other status returns false.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        result = true;
                    }
                    // Closes the connection and the response with it.
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                    result = false;
                }

                return result;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);
            ((BaseActivity) mCtx).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismissDialog(progressDialog);

            if (success) {
                // Open profile activity
                Intent intentProfile = new Intent(mCtx,
                        ProfileActivity.class);
                // Passes INTENT_CATCH_BACK_PRESS as true, and the compose screen is finished right
                // after starting the profile so it does not remain behind it.
                intentProfile.putExtra(
                        Constants.INTENT_CATCH_BACK_PRESS, true);
                mCtx.startActivity(intentProfile);
                ((BaseActivity) mCtx).finish();
            } else {
                Utilities.showAlertDialog(mCtx, "",
                        mCtx.getString(R.string.message_send_fail),
                        mCtx.getString(R.string.ok), "", null, null, false);
            }
        }

    }
}
