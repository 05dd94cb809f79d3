/*
 * Builds the system notification for incoming Parse pushes. getNotification reads the "alert" text
 * from the push payload's JSON. It copies all push extras into a broadcast intent with the
 * com.parse.push.intent.OPEN action and wraps that in a PendingIntent that fires when the
 * notification is tapped. The other overrides only pass through to the library.
 */
package com.cyneren.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.cyneren.R;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class ParseBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {

        Intent details_intent = new Intent("com.parse.push.intent.OPEN");
        // Stays empty when the payload is missing or not valid JSON, giving a notification with no
        // text.
        String alert = "";
        try {
            // Parsing comes before copying the extras, so a failed parse also leaves
            // details_intent without them.
            JSONObject pushData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            details_intent.putExtras(intent.getExtras());
            alert = pushData.optString("alert");
        } catch (Exception e) {
        }

        // A request code of its own gives each notification its own PendingIntent, so a newer
        // push does not overwrite the extras an older notification opens with.
        PendingIntent pIntent_details = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                details_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets a long alert expand beyond one line, and auto-cancel removes the
        // notification once tapped. The launcher drawable is cast to BitmapDrawable to get the
        // large icon's bitmap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setLargeIcon(
                        ((BitmapDrawable) context.getResources().getDrawable(
                                R.mipmap.ic_launcher)).getBitmap())
                .setContentText(alert).setContentIntent(pIntent_details)
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert));


        return builder.build();
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
    }
}
