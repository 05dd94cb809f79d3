/*
 * Robolectric tests of the signed-in user's own profile screen and its one list. They cover the
 * counters and badges, changing the photo through camera and crop, answering friend requests and
 * swiping a friend away, and the list's paging and tab switching. As in MessagesTest, data is set
 * up through API calls, then the user signs in, ProfileActivity opens and its views are read.
 * MessagesTest's failThenPage, pull and refreshing are reused. The at offsets here are added to
 * Backend.now(), and MediaScanner is the provider registered under the authority media for the
 * photo test.
 */
package com.cyneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneren.activities.ProfileActivity;
import com.cyneren.backend.Backend;
import com.cyneren.entities.MessageEntity;
import com.cyneren.entities.UserEntity;
import com.cyneren.imagecrop.CropImageActivity;
import com.cyneren.views.UserImageWithTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class ProfileTest extends AppTest {

    // Job 7: own profile details, counts, badges, the three tabs and the countdown moving on.
    @Test
    public void ownProfile() {
        // Each user gets a distinct address, so three accounts exist side by side.
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        UserEntity cat = register("Cat", "Day", "cat@x.example");
        // ann ends with one friend (bob), one pending request (from cat) and one follower (bob).
        befriend(ann, bob);
        request(cat, ann);
        follow(bob, ann);
        // One received message, one sent due message, and two future ones: one 60 s ahead, and one
        // 60 h ahead, which is 2 days 12 hours.
        send(bob, ann.getId(), "hi", "", "now");
        send(ann, bob.getId(), "sent", "", "now");
        send(ann, bob.getId(), "soon", "", at(60_000));
        send(ann, bob.getId(), "later", "", at(60 * 3_600_000L));
        signIn(ann);
        ProfileActivity p = open(ProfileActivity.class);
        // The name and all three badges together, since they may arrive from separate requests.
        waitFor(() -> text(p, R.id.profile_user_name).equals("Ann Bee") && shown(p, R.id.friend_number_of_future_messages)
                && shown(p, R.id.friend_number_of_request) && shown(p, R.id.profile_inbox_number));
        assertEquals("United States", text(p, R.id.profile_user_location));
        assertEquals("1 friends", text(p, R.id.profile_user_friend_count));
        assertEquals("1 followers", text(p, R.id.profile_user_followers));
        // ann follows nobody, so the followings label stays invisible.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.profile_user_followings).getVisibility());
        assertEquals("1", text(p, R.id.friend_number_of_request));
        assertEquals("1", text(p, R.id.profile_inbox_number));
        assertEquals("2", text(p, R.id.friend_number_of_future_messages));
        assertTrue(shown(p, R.id.received_countdown_layout));
        ListView list = p.findViewById(R.id.profile_list_view);
        // The profile opens on the future tab, which lists both queued messages.
        assertEquals(2, list.getAdapter().getCount());
        // 61 s of looper time passes the 60 s message's queue time. The counter and the list both
        // drop to 1, and the countdown shows the 60 h message's 2 in its day digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("1", text(p, R.id.friend_number_of_future_messages));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2", text(p, R.id.countdown_day_1));
        click(p, R.id.profile_tab_sent);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The sent tab hides both the countdown and the invite layout.
        assertTrue(!shown(p, R.id.received_countdown_layout) && !shown(p, R.id.find_friends_invite_layout));
        click(p, R.id.profile_tab_friends);
        // The friends tab lists two rows and shows the invite layout.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(shown(p, R.id.find_friends_invite_layout));
    }

    // Job 8: picker, camera, crop screen, upload; the photo is then shown from its URL.
    @Test
    public void changePhoto() throws Exception {
        // MediaScanner is registered under the authority media before the camera flow starts.
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(MediaScanner.class).create(media);
        signIn(register("Ann", "Bee", "ann@x.example"));
        ProfileActivity p = open(ProfileActivity.class);
        click(p, R.id.profile_user_img_edit);
        // The edit button opens a dialog; its take picture entry starts the camera intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_take_picture).performClick();
        Intent camera = nextStarted(p);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Acting as the camera: an 800×600 red JPEG is written at the path in EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result comes back with no data intent; only the file written above carries
        // the photo.
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextStarted(p);
        // Creating the crop activity from its intent is enough for it to set RESULT_OK.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Passing the crop result back starts the upload; the alert confirms it.
        shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("Your photo has been updated.", alertMessage());
        UserImageWithTextView image = p.findViewById(R.id.profile_user_image);
        // Past the loading placeholder, itself a bitmap, to the photo.
        Bitmap loading = ((BitmapDrawable) p.getResources().getDrawable(R.drawable.ic_default_img)).getBitmap();
        waitFor(() -> image.getImageView().getDrawable() instanceof BitmapDrawable
                && !((BitmapDrawable) image.getImageView().getDrawable()).getBitmap().sameAs(loading));
        Bitmap shown = ((BitmapDrawable) image.getImageView().getDrawable()).getBitmap();
        // The shown photo is square, although the camera image was 800×600.
        assertEquals(shown.getWidth(), shown.getHeight());
        // The centre pixel's red channel is 255 within 8, which allows for JPEG loss.
        assertEquals(255, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 8);
    }

    // Job 9 and its rules: accept and decline in the friends tab (badge), swipe a friend away.
    @Test
    @Config(qualifiers = "+h800dp")
    public void answerRequestsAndSwipeFriendAway() {
        // Four users, so ann holds one friend and two incoming requests at once.
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        UserEntity cat = register("Cat", "Day", "cat@x.example");
        UserEntity dan = register("Dan", "Eve", "dan@x.example");
        befriend(ann, bob);
        request(cat, ann);
        request(dan, ann);
        signIn(ann);
        ProfileActivity p = open(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("futr://profile/friends")));
        ListView list = p.findViewById(R.id.profile_list_view);
        // Three rows, two requests and bob, all on screen as child views; the 800 dp height from
        // the config leaves room for them.
        waitFor(() -> list.getChildCount() == 3 && "2".equals(text(p, R.id.friend_number_of_request)));
        assertTrue(list.getChildAt(0).findViewById(R.id.friends_request).isShown());
        // Accepting the first row's request makes ann and cat confirmed friends, and the request
        // badge drops to 1.
        list.getChildAt(0).findViewById(R.id.friends_accept_btn).performClick();
        waitFor(() -> "1".equals(text(p, R.id.friend_number_of_request)));
        assertEquals("confirmed", status(ann, cat));
        // Declining the second row's request leaves no request, so the badge hides and two rows
        // remain; dan's request is marked rejected.
        list.getChildAt(1).findViewById(R.id.friends_decline_btn).performClick();
        waitFor(() -> !shown(p, R.id.friend_number_of_request) && list.getAdapter().getCount() == 2);
        assertEquals("rejected", status(dan, ann));
        View bobRow = list.getChildAt(1);
        assertEquals("Bob Cox", ((TextView) bobRow.findViewById(R.id.friends_name)).getText().toString());
        // The drag runs along the vertical middle of bob's row.
        float y = bobRow.getTop() + bobRow.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at x 10, then moves to 60 and to 70% of the row width, then up, over 150 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 10 + bobRow.getWidth() * 0.7f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 10 + bobRow.getWidth() * 0.7f, y, 0));
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The swipe removes the row at once; the wait lasts until the server reports the
        // friendship gone.
        waitFor(() -> status(ann, bob).equals("not_friends"));
    }

    // Rule: sent messages come 10 a page, newest first; scrolling near the end loads the older ones after them.
    @Test
    public void sentMessagesPaging() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        for (int n = 0; n < 12; n++) {
            // m0 went a minute ago and m11 twelve minutes ago, so newest first gives m0 to m11 in
            // order.
            send(ann, bob.getId(), "m" + n, "", at(-60_000L * (n + 1)));
        }
        signIn(ann);
        ProfileActivity p = open(ProfileActivity.class);
        ListView list = p.findViewById(R.id.profile_list_view);
        waitFor(() -> shown(p, R.id.profile_no_future_message));
        click(p, R.id.profile_tab_sent);
        waitFor(() -> list.getAdapter().getCount() == 10);
        // Selecting row 9, the last of the first page, asks for the next page, which holds the
        // remaining 2.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 12);
        for (int n = 0; n < 12; n++) {
            assertEquals("m" + n, ((MessageEntity) list.getAdapter().getItem(n)).getMessage());
        }
    }

    // A failed page on the future and the sent tab: paging goes on once the list is scrolled again.
    @Test
    public void pagingGoesOnAfterAFailedPage() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        for (int n = 0; n < 12; n++) {
            // 12 sent messages in the past and 12 future ones an hour apart, so each tab has a
            // full page of 10 and 2 more.
            send(ann, bob.getId(), "m" + n, "", at(-60_000L * (n + 1)));
            send(ann, bob.getId(), "f" + n, "", at(3_600_000L * (n + 1)));
        }
        signIn(ann);
        ProfileActivity p = open(ProfileActivity.class);
        ListView list = p.findViewById(R.id.profile_list_view);
        // The future tab is shown first; its second page, on a path containing /future/, fails
        // once.
        MessagesTest.failThenPage(list, "/future/", 10, 12);
        click(p, R.id.profile_tab_sent);
        MessagesTest.failThenPage(list, "/sent/", 10, 12);
    }

    // A tab chosen while another tab's refresh is out keeps its own list; a friend row then opens that friend.
    @Test
    public void lateAnswerKeepsChosenTab() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        befriend(ann, bob);
        send(ann, bob.getId(), "sent", "", "now");
        send(ann, bob.getId(), "soon", "", at(3_600_000L));
        signIn(ann);
        ProfileActivity p = open(ProfileActivity.class);
        ListView list = p.findViewById(R.id.profile_list_view);
        // Each tab is loaded once before the switching starts.
        waitFor(() -> "soon".equals(shows(list)));
        click(p, R.id.profile_tab_friends);
        waitFor(() -> "Bob".equals(shows(list)));
        click(p, R.id.profile_tab_sent);
        waitFor(() -> "sent".equals(shows(list)));
        // Three rounds: a refresh pulled on the current tab, then the next tab chosen before the
        // answer. The rounds go sent to friends, friends to future, and future to friends.
        int[] tabs = {R.id.profile_tab_friends, R.id.profile_tab_future, R.id.profile_tab_friends};
        String[] rows = {"Bob", "soon", "Bob"};
        for (int i = 0; i < tabs.length; i++) {
            MessagesTest.pull((View) list.getParent());
            assertTrue(MessagesTest.refreshing(list));
            click(p, tabs[i]);
            waitFor(() -> !MessagesTest.refreshing(list));
            assertEquals(rows[i], shows(list));
            // The countdown shows on the future tab and not on friends.
            assertEquals(tabs[i] != R.id.profile_tab_friends, shown(p, R.id.received_countdown_layout));
        }
        // The first friend row starts the friend's profile with bob's id in its extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(bob.getId(), nextStarted(p).getStringExtra("com.cyneren.friend_user_id"));
    }

    /** The first row's message, or first name on the friends tab. */
    private static String shows(ListView list) {
        Object item = list.getCount() > 0 ? list.getItemAtPosition(0) : null;
        // A UserEntity row, on the friends tab, gives its first name; a MessageEntity gives its
        // message; an empty list gives null.
        return item instanceof UserEntity ? ((UserEntity) item).getFirstName()
                : item == null ? null : ((MessageEntity) item).getMessage();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String at(long later) {
        // The offset is added to the backend's clock, so a negative offset puts the time in the
        // past.
        return new SimpleDateFormat("yyyy MM dd kk:mm:ssZZ", Locale.US).format(new Date(Backend.now() + later));
    }

    static void request(UserEntity from, UserEntity to) {
        // A plain friend request from one user to another, left unanswered.
        AppTest.<String>call((l, e) -> api().sendFriendRequest(from.getId(), from.getToken(), to.getId(), l, e));
    }

    static void follow(UserEntity from, UserEntity to) {
        AppTest.<JSONObject>call((l, e) -> api().followUser(from.getId(), from.getToken(), "follow", to.getId(), l, e));
    }

    static String status(UserEntity a, UserEntity b) {
        String answer = AppTest.<String>call((l, e) -> api().checkFriendStatus(a.getId(), a.getToken(), b.getId(), l, e));
        try {
            // optString yields the result field, or an empty string when the field is absent.
            return new JSONObject(answer).optString("result");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers every call with a bundle whose EXTRA_STREAM is a file URI made from arg as a path,
     * whatever the method and extras.
     */
    public static class MediaScanner extends HostProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }
    }
}
