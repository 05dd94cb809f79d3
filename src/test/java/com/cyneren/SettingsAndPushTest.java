/*
 * Exercises the settings screen and push notifications against the backend. openSettings signs in
 * and waits for the form to show the user's first name before returning. serverCity reads the city
 * straight from the server, apart from the screen. The push test installs the TaskStackStarts
 * shadow, so that an activity start from the notification's pending intent is recorded and can be
 * checked.
 */
package com.cyneren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cyneren.activities.HomeActivity;
import com.cyneren.activities.SettingActivity;
import com.cyneren.constants.ApiConstants;
import com.cyneren.entities.UserEntity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;

public class SettingsAndPushTest extends AppTest {

    private static SettingActivity openSettings(UserEntity user) {
        signIn(user);
        SettingActivity settings = open(SettingActivity.class);
        // Waits until the loaded profile shows, so fields typed afterwards change the user's
        // loaded values.
        waitFor(() -> text(settings, R.id.setting_first_name_edt).equals(user.getFirstName()));
        return settings;
    }

    private static String serverCity(UserEntity user) throws Exception {
        String details = call((l, e) -> api().getUserDetails(user.getId(), user.getToken(), l, e));
        // The details come back as a JSON array whose first object holds the user's fields.
        return new JSONArray(details).getJSONObject(0).getString("city");
    }

    // Job 24: a changed field is saved on the server; a help link opens its page.
    @Test
    public void settingsSaveAndHelp() throws Exception {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        SettingActivity settings = openSettings(ann);
        type(settings, R.id.setting_city_edt, "Lisbon");
        click(settings, R.id.setting_save_btn);
        // Waits until the latest dialog is no longer showing before asking the server for the
        // city.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lisbon", serverCity(ann));
        click(settings, R.id.setting_faq);
        // The FAQ link must start a view intent for ApiConstants.URL_FAQ.
        Intent help = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(ApiConstants.URL_FAQ, help.getDataString());
    }

    // Rule: an e-mail taken by another user or a token the server refuses is not saved and alerts.
    @Test
    public void settingsRefusedChangesAlert() throws Exception {
        // Bob registers first, so the e-mail Ann types next already belongs to another user.
        register("Bob", "Cole", "bob@x.example");
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        SettingActivity settings = openSettings(ann);
        type(settings, R.id.setting_email_edt, "bob@x.example");
        click(settings, R.id.setting_save_btn);
        assertEquals(settings.getString(R.string.dialog_try_again), alertMessage());

        // The real token is kept so it can be restored for the read-back at the end.
        String token = ann.getToken();
        ann.setToken("stale");
        // Signing in again makes the app send the stale token.
        signIn(ann);
        // The e-mail goes back to Ann's own, so only the token can cause this refusal.
        type(settings, R.id.setting_email_edt, "ann@x.example");
        type(settings, R.id.setting_city_edt, "Porto");
        click(settings, R.id.setting_save_btn);
        assertEquals(settings.getString(R.string.dialog_try_again), alertMessage());
        ann.setToken(token);
        // An empty city shows that neither save reached the server; "Porto" was not stored.
        assertEquals("", serverCity(ann));
    }

    /** Robolectric records activities started as a task stack (Parse's push open) as it does single ones. */
    @Implements(Instrumentation.class)
    public static class TaskStackStarts extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target,
                Intent[] intents, Bundle options, int userId) {
            // Sends the whole stack through the single-user path that Robolectric records, and
            // returns 0, ActivityManager's code for a successful start.
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }

    // Job 25: a push with an alert shows a notification; tapping it opens the launcher.
    @Test
    @Config(shadows = TaskStackStarts.class)
    public void pushShowsNotificationThatOpensApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast with the push receive action, limited to the app's package, whose data JSON
        // carries the alert text.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Ann sent you a message\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must appear for one push.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann sent you a message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the content intent stands for the user's tap; the started activity must be the
        // launcher screen, HomeActivity.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
