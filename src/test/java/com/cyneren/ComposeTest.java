/*
 * Exercises composing a message from the compose screen through the friend list to send, then
 * reads the recipient's lists through the API to check what arrived. Each test registers two
 * accounts, makes them friends and signs in the sender, then drives the compose, record, preview
 * and friend-selection screens through their real views, menus and dialogs. Attachments are given
 * known content written by the test, so what is downloaded afterwards can be compared with what
 * was attached. Static helpers take the compose screen through Next, a friend row and Send, and
 * read a user's inbox and attachments through the API.
 */
package com.cyneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.cyneren.activities.ComposeMessageActivity;
import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.activities.ReceivedMessagesActivity;
import com.cyneren.activities.RecordActivity;
import com.cyneren.activities.SelectFriendsActivity;
import com.cyneren.backend.Backend;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest extends AppTest {

    /**
     * Set by annAndBob: ann is the sender signed in on the device, bob the friend who receives.
     */
    private UserEntity ann, bob;

    /**
     * befriend sends a request and accepts it, so both accounts are friends before the sender
     * signs in.
     */
    private void annAndBob() {
        ann = register("Ann", "Bee", "ann@example.com");
        bob = register("Bob", "Cole", "bob@example.com");
        befriend(ann, bob);
        signIn(ann);
    }

    // Job 13: a scheduled text with a teaser; the recipient sees the teaser until it is due.
    @Test
    public void scheduledWithTeaser() throws Exception {
        annAndBob();
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        type(c, R.id.compose_message_edt, "The body");
        // Tomorrow at 10:30 is in the future, so the teaser field appears.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        pickDateTime(c, at, 10, 30);
        assertTrue(c.findViewById(R.id.compose_message_teaser_edt).isShown());
        type(c, R.id.compose_message_teaser_edt, "A teaser");
        // Position 1 of the friend list is the row picked in every send here.
        SelectFriendsActivity s = next(c);
        pickRow(s, 1);
        sendFrom(s);

        // Before it is due, the recipient's future list shows the teaser with an empty body and
        // nothing is in received.
        JSONObject future = inbox(bob, "future").getJSONObject(0);
        assertEquals("A teaser", future.getString("teaser"));
        assertEquals("", future.getString("message"));
        assertEquals(0, inbox(bob, "received").length());
        // 2 × 24 × 3,600,000 = 172,800,000 ms, two days, so tomorrow's 10:30 is now past and
        // received holds the full text.
        Backend.advanceClock(2 * 24 * 3600_000L);
        assertEquals("The body", inbox(bob, "received").getJSONObject(0).getString("message"));
    }

    // Job 14: a photo from the camera screen, confirmed in the preview, sent with its upload.
    @Test
    public void photoFromCamera() throws Exception {
        annAndBob();
        // One back-facing camera is registered so the record screen has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        type(c, R.id.compose_message_edt, "Look");
        click(c, R.id.compose_attach_image);
        Intent record = nextStarted(c);
        RecordActivity r = open(RecordActivity.class, record);
        click(r, R.id.record_btn);
        Intent preview = nextStarted(r);
        // A 40×30 JPEG is written to the path in the preview intent's extra, giving the preview a
        // real image whose width can be checked after download.
        BufferedImage photo = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(photo, "jpg", new File(preview.getStringExtra("com.cyneren.attached_media_path")));
        MediaPreviewActivity p = open(MediaPreviewActivity.class, preview);
        click(p, R.id.media_review_ok_btn);
        // The compose screen started the record screen for a result, so the preview's result
        // intent is handed back as that result.
        shadowOf(c).receiveResult(record, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertTrue(c.findViewById(R.id.review_media_img).isShown());
        SelectFriendsActivity s = next(c);
        pickRow(s, 1);
        sendFrom(s);

        JSONObject m = inbox(bob, "received").getJSONObject(0);
        assertEquals("image", m.getString("mediatype"));
        // The downloaded bytes decode to a 40-pixel-wide image, showing the upload carried this
        // file.
        assertEquals(40, ImageIO.read(new java.io.ByteArrayInputStream(fetch(bob, m))).getWidth());
    }

    // Job 15: recorded audio, previewed, sent with its upload.
    @Test
    public void recordedAudio() throws Exception {
        annAndBob();
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        click(c, R.id.compose_attach_audio);
        // The first click starts recording and this one stops it.
        click(c, R.id.compose_record_btn);
        click(c, R.id.compose_record_btn);
        // Known bytes are written over the file at the path createFile gives for audio.mp3, so the
        // fetched upload can be compared byte for byte.
        String path = Utilities.createFile("audio.mp3", false).getPath();
        byte[] sound = "ID3 some sound".getBytes();
        Files.write(new File(path).toPath(), sound);
        click(c, R.id.compose_audio_preview_btn);
        // A 3000 ms duration for that file makes the player's countdown start at -00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(c, R.id.review_audio_play_btn);
        assertEquals("-00:03", text(c, R.id.review_audio_time));
        Thread.sleep(1500); // a countdown tick is queued when the user stops
        // The second click stops playback and the time label returns to its default text.
        click(c, R.id.review_audio_play_btn);
        assertEquals(c.getString(R.string.default_time), text(c, R.id.review_audio_time));
        SelectFriendsActivity s = next(c);
        pickRow(s, 1);
        sendFrom(s);

        JSONObject m = inbox(bob, "received").getJSONObject(0);
        assertEquals("audio", m.getString("mediatype"));
        assertTrue(Arrays.equals(sound, fetch(bob, m)));
    }

    // Rules: back on the record layout and leaving the screen both stop a running recording.
    @Test
    public void recordingStops() throws Exception {
        annAndBob();
        // The controller is kept so the screen can later be paused, stopped and destroyed like a
        // user leaving it.
        ActivityController<ComposeMessageActivity> screen = Robolectric.buildActivity(ComposeMessageActivity.class).setup();
        ComposeMessageActivity c = screen.get();
        click(c, R.id.compose_attach_audio);
        click(c, R.id.compose_record_btn);
        // Back while recording returns to the layout with Continue and resets the record label.
        c.onBackPressed();
        assertTrue(c.findViewById(R.id.compose_message_continue_btn).isShown());
        assertEquals(c.getString(R.string.press_to_record), text(c, R.id.compose_record_hold_to_record));
        click(c, R.id.compose_attach_audio);
        click(c, R.id.compose_record_btn);
        assertTrue(c.findViewById(R.id.compose_record_btn).isSelected());
        // After leaving, the sleep and idle let the queued countdown tick run before the label is
        // checked.
        screen.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(c.getString(R.string.default_time), text(c, R.id.compose_record_btn));
    }

    // Rule: the camera takes the saved flash mode that its button shows.
    @Test
    public void cameraFlash() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Made visible, then idled a second so the camera is opened and configured before its
        // parameters are read.
        RecordActivity r = Robolectric.buildActivity(RecordActivity.class).setup().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(r.getString(R.string.on), text(r, R.id.record_flash_btn));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Camera.open(0).getParameters().getFlashMode());
    }

    // Job 16: an Imoji from the featured list, then a search, sent.
    @Test
    public void imoji() throws Exception {
        annAndBob();
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        click(c, R.id.compose_attach_imoji);
        // Waits for the featured list to fill the dialog's grid with 6 items.
        waitFor(() -> grid() != null && grid().getAdapter().getCount() == 6);
        GridView grid = grid();
        EditText search = ShadowDialog.getLatestDialog().findViewById(R.id.imoji_search_edt);
        search.setText("pet");
        // Runs the keyboard's search action; the grid then holds 2 results.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // Position 1 is the second result, which is sent with media id im06.
        grid.performItemClick(null, 1, 1);
        assertTrue(c.findViewById(R.id.review_media_img).isShown());
        SelectFriendsActivity s = next(c);
        pickRow(s, 1);
        sendFrom(s);

        JSONObject m = inbox(bob, "received").getJSONObject(0);
        assertEquals("imoji", m.getString("mediatype"));
        assertEquals("im06", m.getString("mediaid"));
    }

    // Job 18: replying from the received list goes straight back to the sender.
    @Test
    public void reply() throws Exception {
        annAndBob();
        // An earlier message to the sender, so it appears in the sender's received list.
        send(bob, ann.getId(), "Hi Ann", "", "now");
        Activity list = Robolectric.buildActivity(ReceivedMessagesActivity.class).setup().visible().get();
        ListView lv = list.findViewById(R.id.received_messages_list);
        waitFor(() -> lv.getChildCount() > 0);
        // Reply on the first row starts compose for that message's sender.
        lv.getChildAt(0).findViewById(R.id.message_reply_btn).performClick();
        ComposeMessageActivity c = open(ComposeMessageActivity.class, nextStarted(list));
        type(c, R.id.compose_message_edt, "Hi Bob");
        // With a reply target, Next sends at once and opens the profile, skipping the friend
        // screen.
        shadowOf(c).clickMenuItem(R.id.action_next);
        assertEquals(ProfileActivity.class.getName(), nextStarted(c).getComponent().getClassName());
        assertEquals("Hi Bob", inbox(bob, "received").getJSONObject(0).getString("message"));
        assertEquals(ann.getId(), inbox(bob, "received").getJSONObject(0).getString("senderid"));
    }

    // Rules: no text and no attachment; a past time falls back to now without a teaser.
    @Test
    public void composeRules() throws Exception {
        annAndBob();
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        // Spaces with no attachment count as empty: the alert shows and no screen starts.
        type(c, R.id.compose_message_edt, "   ");
        shadowOf(c).clickMenuItem(R.id.action_next);
        assertEquals(c.getString(R.string.please_input_message), alertMessage());
        assertEquals(null, shadowOf(c).getNextStartedActivity());

        // Today at 00:00 is already past, so no teaser field appears and the message arrives at
        // once.
        pickDateTime(c, Calendar.getInstance(), 0, 0);
        assertEquals(View.GONE, c.findViewById(R.id.compose_message_teaser_edt).getVisibility());
        type(c, R.id.compose_message_edt, "Soon");
        SelectFriendsActivity s = next(c);
        pickRow(s, 1);
        sendFrom(s);
        assertEquals("Soon", inbox(bob, "received").getJSONObject(0).getString("message"));
    }

    // Rules: attachment size limits (over 150 MB blocked, over 10 MB asks), replacing asks first.
    @Test
    public void attachmentRules() throws Exception {
        annAndBob();
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        // Returning OK with an empty intent from the record screen attaches an image; image.jpg is
        // the file whose size is set below.
        click(c, R.id.compose_attach_image);
        Intent record = nextStarted(c);
        open(RecordActivity.class, record);
        File image = new File(Utilities.createFile("image.jpg", false).getPath());
        shadowOf(c).receiveResult(record, Activity.RESULT_OK, new Intent());
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // 151 × 1024 × 1024 = 158,334,976 bytes, over the 150 MB limit, so Next is blocked
            // with the too-large alert.
            f.setLength(151L * 1024 * 1024);
        }
        shadowOf(c).clickMenuItem(R.id.action_next);
        assertEquals(c.getString(R.string.dialog_media_file_too_large), alertMessage());
        assertEquals(null, shadowOf(c).getNextStartedActivity());

        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // 11 MB lies between 10 and 150 MB, so Next asks first; the negative button cancels
            // and the positive one continues.
            f.setLength(11L * 1024 * 1024);
        }
        shadowOf(c).clickMenuItem(R.id.action_next);
        assertEquals(c.getString(R.string.dialog_media_warning), alertMessage());
        // Declining starts nothing, so the second Next below shows the same warning again.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(c).getNextStartedActivity());
        shadowOf(c).clickMenuItem(R.id.action_next);
        alertMessage();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SelectFriendsActivity.class.getName(), nextStarted(c).getComponent().getClassName());

        // Another OK result while an image is attached asks before replacing it; declining keeps
        // the current attachment.
        click(c, R.id.compose_review_media_change);
        record = nextStarted(c);
        shadowOf(c).receiveResult(record, Activity.RESULT_OK, new Intent());
        assertEquals(c.getString(R.string.dialog_already_have_attachment), alertMessage());
        button(DialogInterface.BUTTON_NEGATIVE);
        click(c, R.id.compose_attach_image);
        assertTrue(c.findViewById(R.id.review_media_img).isShown());
        // With the attachment removed and no text typed, Next falls back to the please-input
        // alert.
        click(c, R.id.compose_review_media_remove);
        shadowOf(c).clickMenuItem(R.id.action_next);
        assertEquals(c.getString(R.string.please_input_message), alertMessage());
    }

    // Rule: a send the server refuses shows the send-failed alert and stays.
    @Test
    public void sendRefused() throws Exception {
        annAndBob();
        SelectFriendsActivity s = next(composed("Hello"));
        pickRow(s, 1);
        // A stale token saved on the device makes the server refuse the send.
        ann.setToken("stale");
        signIn(ann);
        shadowOf(s).clickMenuItem(R.id.action_send);
        assertEquals(s.getString(R.string.message_send_fail), alertMessage());
        assertEquals(null, shadowOf(s).getNextStartedActivity());
    }

    // Helpers shared with RecipientsTest.

    static ComposeMessageActivity composed(String text) {
        // Types the text without pressing Next.
        ComposeMessageActivity c = open(ComposeMessageActivity.class);
        type(c, R.id.compose_message_edt, text);
        return c;
    }

    /** Next on compose; the friend screen it opens, laid out, once its lists are filled. */
    static SelectFriendsActivity next(ComposeMessageActivity c) {
        // The friend screen is built from the intent compose started, made visible so the list
        // lays out its rows, and returned once at least one row exists.
        shadowOf(c).clickMenuItem(R.id.action_next);
        SelectFriendsActivity s = Robolectric.buildActivity(SelectFriendsActivity.class, nextStarted(c))
                .setup().visible().get();
        ListView lv = s.findViewById(R.id.select_friends_list_view);
        waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
        return s;
    }

    /**
     * The view passed is the laid-out child at that position, which exists only when that many
     * rows are on screen.
     */
    static void pickRow(SelectFriendsActivity s, int position) {
        ListView lv = s.findViewById(R.id.select_friends_list_view);
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
    }

    /** Send; the app opens the profile once the message and its upload are through. */
    static void sendFrom(SelectFriendsActivity s) {
        // The next started activity is waited for, so returning means the send and any upload
        // finished.
        shadowOf(s).clickMenuItem(R.id.action_send);
        assertEquals(ProfileActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }

    /**
     * Asks the API for one list type, such as received or future, with that user's id and token,
     * and parses the string answer as a JSON array.
     */
    static JSONArray inbox(UserEntity u, String type) throws Exception {
        return new JSONArray(AppTest.<String>call((l, e) ->
                api().getInComingMessages(u.getId(), u.getToken(), type, 0, 20, l, e)));
    }

    /**
     * Presses a button on the latest alert, then idles the main looper so its handler has run
     * before the next check.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until the latest dialog is a showing alert, so waitFor can poll it without a
     * failed cast.
     */
    private static GridView grid() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? d.findViewById(R.id.imoji_grid) : null;
    }

    private static void pickDateTime(ComposeMessageActivity c, Calendar day, int hour, int minute) {
        // The picker's min date is the JVM's clock; Robolectric's view clock must not lag it.
        SystemClock.setCurrentTimeMillis(new Date().getTime() + 1000);
        click(c, R.id.compose_message_schedule_btn);
        // Confirming the date dialog opens the time dialog, which is then set and confirmed in
        // turn.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        button(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Downloads the attachment named by the message's media id, sending the recipient's id and
     * token, and reads the whole body.
     */
    private static byte[] fetch(UserEntity u, JSONObject m) throws Exception {
        URL url = new URL(String.format("https://service.example/get-file.aspx?m=%s&f=file&uid=%s&tkn=%s",
                m.getString("mediaid"), u.getId(), u.getToken()));
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
