/*
 * Robolectric tests that drive the message screens end to end. Each test registers users, sends
 * messages through the API with queue times built by at, signs one user in and opens an activity.
 * It then works the list rows, tabs and dialogs and checks texts, text colors, visibilities, and
 * the unread count read back from the server. Backend.advanceClock and Backend.fail keep their
 * effect across the later steps of a test: a failure set for a path lasts until
 * Backend.fail(null). The helpers failThenPage, scrollTo, refreshing and pull are package-visible
 * and are also used by ProfileTest.
 */
package com.cyneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyneren.activities.ConversationActivity;
import com.cyneren.activities.DiscoverMessagesActivity;
import com.cyneren.activities.FriendProfileActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.activities.ReceivedMessagesActivity;
import com.cyneren.adapters.DiscoverAdapter;
import com.cyneren.apis.JsonParser;
import com.cyneren.backend.Backend;
import com.cyneren.entities.MessageEntity;
import com.cyneren.entities.UserEntity;
import com.cyneren.views.flipviews.FlipCountDownView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class MessagesTest extends AppTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to queue messages whole days
     * ahead.
     */
    private static final long DAY = 86_400_000L;

    @Test // job 19: received and future tabs, mark all read (from the future tab), the unread badge
    public void receivedTabsMarkAllReadAndBadge() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // Two messages are due, one a minute ago and one now, and a third is queued 90 s ahead
        // with the teaser Soon. So the profile badge counts 2 and the future tab holds 1.
        send(bob, ann.getId(), "First", "", at(Backend.now() - 60_000));
        send(bob, ann.getId(), "Second", "", "now");
        send(bob, ann.getId(), "Later", "Soon", at(Backend.now() + 90_000));
        signIn(ann);
        ProfileActivity profile = open(ProfileActivity.class);
        // The badge text reaches 2 only after the profile has loaded its counts, so the wait comes
        // before the inbox button is clicked.
        waitFor(() -> text(profile, R.id.profile_inbox_number).equals("2"));
        click(profile, R.id.profile_inbox_btn);
        // The inbox is built from the very intent the profile started, so any extras it set reach
        // the activity.
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class, nextStarted(profile));
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 2);
        // Newest first: Second, sent now, sits above First, sent a minute earlier.
        assertEquals(Arrays.asList("Second", "First"), texts(list));
        // A predicate that always matches picks the first row; an unread message's text is drawn
        // opaque black, 0xFF000000.
        assertEquals(0xFF000000, color(row(list, m -> true)));
        click(inbox, R.id.received_tab_future);
        // 90 s ahead is 1 min 30 s, so the countdown's minute units digit shows 1 once the timer
        // has drawn.
        waitFor(() -> list.getCount() == 1 && text(inbox, R.id.countdown_min_1).equals("1"));
        assertEquals("1", text(inbox, R.id.received_number_of_request));
        assertEquals("Soon", ((TextView) row(list, m -> true).findViewById(R.id.received_future_teaser)).getText().toString());
        // Mark all read is pressed while the future tab is showing, yet it still covers the two
        // due messages.
        click(inbox, R.id.received_mark_all_read);
        assertEquals("All messages are marked as read.", alertMessage());
        // The server's count is the proof that the marking reached the backend, not only the rows.
        waitFor(() -> unread(ann) == 0);
        click(inbox, R.id.received_tab_received);
        // Back on the received tab a read row's text is grey, 0xFF9E9E9E.
        assertEquals(0xFF9E9E9E, color(row(list, m -> m.getMessage().equals("First"))));
        // A fresh profile instance reloads the counts; at zero the badge reads 0 but is hidden
        // with GONE.
        ProfileActivity again = open(ProfileActivity.class);
        waitFor(() -> text(again, R.id.profile_inbox_number).equals("0"));
        assertEquals(View.GONE, again.findViewById(R.id.profile_inbox_number).getVisibility());
    }

    @Test // job 20 and paging: the conversation of 61 pages 30 at a time to its end; the inbox 10 at a time
    public void conversationPages() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        befriend(ann, bob);
        // t lies 100 s in the past, so every send time t + i·1000, up to t + 61,000, is already
        // due.
        long t = Backend.now() - 100_000;
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 61; i++) {
            // Odd i go from bob to ann and even i from ann to bob, so the conversation alternates.
            // Inserting at index 0 leaves all in newest-first order, m61 down to m1.
            send(i % 2 == 0 ? ann : bob, (i % 2 == 0 ? bob : ann).getId(), "m" + i, "", at(t + i * 1000));
            all.add(0, "m" + i);
        }
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView received = inbox.findViewById(R.id.received_messages_list);
        // Only the 31 odd-numbered messages reach ann; the inbox loads them 10 a page, and
        // scrollUntil brings the second page, making 20.
        waitFor(() -> received.getCount() == 10);
        scrollUntil(received, 20);
        // Clicking the first row, m61 from bob, opens the conversation with him.
        received.performItemClick(row(received, m -> true), 0, 0);
        ConversationActivity chat = open(ConversationActivity.class, nextStarted(inbox));
        ListView list = chat.findViewById(R.id.conversation_messages_list);
        // The conversation pages 30 at a time: 30, then 60, then the single last message for 61.
        waitFor(() -> list.getCount() == 30);
        scrollUntil(list, 60);
        scrollUntil(list, 61);
        // All 61 messages, from both senders, newest first and with none repeated.
        assertEquals(all, texts(list));
    }

    @Test // job 21: a followed person's now and future public messages; the countdown; a future one coming due
    public void followedPersonsPublicMessages() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // ann follows bob through the API, so bob's posts to Followers reach her.
        AppTest.<JSONObject>call((l, e) -> api().followUser(ann.getId(), ann.getToken(), "follow", bob.getId(), l, e));
        // Two posts go to Followers, one now and one 90 s ahead with the teaser Guess. The private
        // message to ann is kept out of the public list, which holds only Hello all.
        send(bob, "Followers", "Hello all", "", "now");
        send(bob, ann.getId(), "Private", "", "now");
        send(bob, "Followers", "Big news", "Guess", at(Backend.now() + 90_000));
        signIn(ann);
        FriendProfileActivity friend = open(FriendProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FriendProfileActivity.class).putExtra("com.cyneren.friend_user_id", bob.getId()));
        click(friend, R.id.friend_profile_public_message);
        DiscoverMessagesActivity discover = open(DiscoverMessagesActivity.class, nextStarted(friend));
        ListView list = discover.findViewById(R.id.discover_messages_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Hello all"), texts(list));
        click(discover, R.id.discover_tab_future);
        waitFor(() -> list.getCount() == 1 && text(discover, R.id.countdown_min_1).equals("1"));
        assertEquals("Guess", ((TextView) row(list, m -> true).findViewById(R.id.received_future_teaser)).getText().toString());
        // The backend clock moves 120 s, past the 90 s queue time. The main looper then runs 120 s
        // of posted work, so the screen's timers fire and the alert appears.
        Backend.advanceClock(120_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("A future message is now available.", alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click is handled on the main looper; idling runs it before the tab
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert switches the screen back to the now tab.
        assertTrue(((RadioButton) discover.findViewById(R.id.discover_tab_now)).isChecked());
        waitFor(() -> list.getCount() == 2);
        // Big news, queued later, is now the newest, so it sits above Hello all.
        assertEquals(Arrays.asList("Big news", "Hello all"), texts(list));
    }

    @Test // job 22: mark read, like, delete, a YouTube thumbnail; the sender sees read/unread and deletes a future one
    public void messageActions() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // Three messages are due, 60 s ago, 30 s ago and now, and one is a day ahead, so the inbox
        // shows 3.
        send(bob, ann.getId(), "Watch https://www.youtube.com/watch?v=abc123", "", at(Backend.now() - 60_000));
        send(bob, ann.getId(), "Hi", "", at(Backend.now() - 30_000));
        send(bob, ann.getId(), "Bye", "", "now");
        send(bob, ann.getId(), "Later", "", at(Backend.now() + DAY));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 3);
        View watch = row(list, m -> m.getMessage().startsWith("Watch"));
        // The YouTube link gets a thumbnail image tagged youtube_thumb inside the row's YouTube
        // layout; the wait lasts until a bitmap has loaded into it.
        ImageView thumb = watch.findViewById(R.id.message_youtube_ly).findViewWithTag("youtube_thumb");
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        Dialog more = more(watch);
        // In this menu the dialog_choose_from_gallery entry marks the message read: the unread
        // count falls from 3 to 2.
        more.findViewById(R.id.dialog_choose_from_gallery).performClick();
        waitFor(() -> unread(ann) == 2);
        // Reopening the menu on the now read row shows that entry hidden with GONE.
        assertEquals(View.GONE, more(row(list, m -> m.getMessage().startsWith("Watch"))).findViewById(R.id.dialog_choose_from_gallery).getVisibility());
        TextView like = row(list, m -> m.getMessage().equals("Bye")).findViewById(R.id.message_fav_btn);
        like.performClick();
        // One like sets the count text to 1 and selects the button.
        waitFor(() -> like.getText().toString().equals("1") && like.isSelected());
        // The dialog_take_picture entry deletes Bye. It leaves the list at once and the server's
        // unread count falls to 1, with only Hi still unread.
        more(row(list, m -> m.getMessage().equals("Bye"))).findViewById(R.id.dialog_take_picture).performClick();
        assertEquals(Arrays.asList("Hi", "Watch https://www.youtube.com/watch?v=abc123"), texts(list));
        waitFor(() -> unread(ann) == 1);
        // Signing in as the sender; his profile opens on the future tab, which holds Later.
        signIn(bob);
        ProfileActivity profile = open(ProfileActivity.class);
        ListView mine = profile.findViewById(R.id.profile_list_view);
        waitFor(() -> mine.getCount() == 1);
        click(profile, R.id.profile_tab_sent);
        waitFor(() -> mine.getCount() == 3);
        // On the sender's sent tab the reply button's text shows the recipient's read state.
        assertEquals("Read", reply(row(mine, m -> m.getMessage().startsWith("Watch"))));
        assertEquals("Unread", reply(row(mine, m -> m.getMessage().equals("Hi"))));
        click(profile, R.id.profile_tab_future);
        waitFor(() -> mine.getCount() == 1);
        View later = row(mine, m -> true);
        // Tapping the edit layout reveals the back layout holding the delete button.
        later.findViewById(R.id.profile_future_message_edit_layout).performClick();
        assertEquals(View.VISIBLE, later.findViewById(R.id.profile_future_message_back_ly).getVisibility());
        later.findViewById(R.id.profile_future_message_delete).performClick();
        // The row is removed at once, before any answer from the server, so no wait comes first.
        assertEquals(0, mine.getCount());
        // The server's future list for bob comes back as an empty JSON array once the delete has
        // gone through.
        waitFor(() -> AppTest.<String>call((l, e) -> api().getOutGoingMessages(bob.getId(), bob.getToken(), "future", 0, 10, l, e)).equals("[]"));
    }

    @Test // job 22: a failed delete of a future message puts it back and says so
    public void failedFutureDeleteComesBack() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        send(bob, ann.getId(), "Later", "", at(Backend.now() + DAY));
        signIn(bob);
        ProfileActivity profile = open(ProfileActivity.class);
        ListView mine = profile.findViewById(R.id.profile_list_view);
        waitFor(() -> mine.getCount() == 1);
        // From here every request on the messages/delete path fails, and this test never clears
        // it.
        Backend.fail("messages/delete");
        View later = row(mine, m -> true);
        later.findViewById(R.id.profile_future_message_edit_layout).performClick();
        later.findViewById(R.id.profile_future_message_delete).performClick();
        assertEquals("Something went wrong. Please try again.", alertMessage());
        // After the failed delete the row is back in the list and the alert says so.
        assertEquals(1, mine.getCount());
    }

    @Test // rows rebound to another message: a follower post's name opens nothing, a late Imoji stays out; an empty sender name
    public void reboundRowsShowTheirOwnMessage() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        send(bob, ann.getId(), "Hi", "", "now");
        send(bob, "Followers", "All", "", "now");
        // A message with empty text and a media argument, posted straight through the API, so its
        // row shows an image instead of text.
        AppTest.<JSONObject>call((l, e) -> api().composeMessage(bob.getId(), bob.getToken(), ann.getId(), "", "", "imoji|im03", "now", l, e));
        send(bob, ann.getId(), "Later", "", at(Backend.now() + DAY));
        signIn(bob);
        ProfileActivity profile = open(ProfileActivity.class);
        ListView list = profile.findViewById(R.id.profile_list_view);
        waitFor(() -> list.getCount() == 1);
        click(profile, R.id.profile_tab_sent);
        waitFor(() -> list.getCount() == 3);
        // getView with no view to reuse builds a fresh row bound to Hi.
        View row = list.getAdapter().getView(texts(list).indexOf("Hi"), null, list);
        // The same row is rebound to the Followers post. Clicking its name must start no activity,
        // so no handler left from Hi fires.
        list.getAdapter().getView(texts(list).indexOf("All"), row, list).findViewById(R.id.message_user_name).performClick();
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
        // A fresh row bound to the media message starts its image load. It is at once rebound to
        // Hi before that load can finish.
        View imoji = list.getAdapter().getView(texts(list).indexOf(""), null, list);
        list.getAdapter().getView(texts(list).indexOf("Hi"), imoji, list);
        View probe = list.getAdapter().getView(texts(list).indexOf(""), null, list);
        // A second row of the same message shows when the image has loaded; by then the rebound
        // row must still have its media view hidden.
        waitFor(() -> probe.findViewById(R.id.message_media_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, imoji.findViewById(R.id.message_media_img).getVisibility());
        // The parsed message has only an id and two dates, no sender fields; org.json reads the
        // single-quoted JSON.
        List<MessageEntity> feed = new JsonParser().parseMessages("[{'_id':{'$oid':'m1'},'queuedate':{'$date':0},'submitted':{'$date':0}}]");
        View post = new DiscoverAdapter(profile, feed, ImageLoader.getInstance(), null).getView(0, null, list);
        // A post with no sender shows an empty name.
        assertEquals("", ((TextView) post.findViewById(R.id.message_user_name)).getText().toString());
    }

    @Test // rule: the day countdown hides only leading zeros, so 1005 days reads 1 0 0 5
    public void countdownKeepsInnerZeros() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // 1005 days plus an hour ahead; the extra hour keeps the time left above 1005 whole days
        // while the test runs.
        send(bob, ann.getId(), "Far", "", at(Backend.now() + 1005 * DAY + 3_600_000));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        click(inbox, R.id.received_tab_future);
        waitFor(() -> text(inbox, R.id.countdown_day_1).equals("5"));
        // The hundreds digit is 0 but stays visible, as it is not a leading zero.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.countdown_day_100).getVisibility());
        assertEquals("1005", text(inbox, R.id.countdown_day_1000) + text(inbox, R.id.countdown_day_100)
                + text(inbox, R.id.countdown_day_10) + text(inbox, R.id.countdown_day_1));
    }

    @Test // rule: the countdown follows the end time when ticks are missed, and ends without a listener
    public void countdownFollowsEndTime() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // 330 s is 5 min 30 s, so the minute units digit starts at 5.
        send(bob, ann.getId(), "Soon", "", at(Backend.now() + 330_000));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        click(inbox, R.id.received_tab_future);
        waitFor(() -> text(inbox, R.id.countdown_min_1).equals("5"));
        // One second of ticks first, leaving about 5:29.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Fed by the test, not the app: the system clock jumps two minutes with no looper work in
        // between.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)); // the main thread busy: no ticks meanwhile
        shadowOf(Looper.getMainLooper()).idle();
        // 5:29 minus 2:00 is 3:29, so the digit 3 shows the display is worked out from the end
        // time rather than by counting ticks.
        assertEquals("3", text(inbox, R.id.countdown_min_1));
        // A countdown view on its own, with no listener set.
        FlipCountDownView alone = new FlipCountDownView(inbox);
        alone.startRefreshTimer(System.currentTimeMillis() + 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s against a 2 s end time the seconds digit reads 0, and reaching the end without
        // a listener does not throw.
        assertEquals("0", ((TextView) alone.findViewById(R.id.countdown_sec_1)).getText().toString());
    }

    @Test // rule: all read at once on opening, before the first list arrives
    public void markAllReadBeforeTheList() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        send(bob, ann.getId(), "Hi", "", "now");
        signIn(ann);
        // The click comes straight after opening, with no wait for the list, so the marking runs
        // before the first page has arrived.
        click(open(ReceivedMessagesActivity.class), R.id.received_mark_all_read);
        waitFor(() -> unread(ann) == 0);
    }

    @Test // queue dates and read state: future vs due, mark all read leaves the future one unread, the future icon
    public void queuedMessageComesDueUnread() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        send(bob, ann.getId(), "Now", "", "now");
        // Two days and one hour ahead, so the whole-day count reads 2 and the label ends in 2
        // days.
        long due = Backend.now() + 2 * DAY + 3_600_000;
        send(bob, ann.getId(), "Planned", "Wait", at(due));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 1);
        // A message sent as due shows no future icon.
        assertEquals(View.GONE, row(list, m -> true).findViewById(R.id.message_future_icon).getVisibility());
        click(inbox, R.id.received_tab_future);
        waitFor(() -> list.getCount() == 1);
        // The expected date uses the same pattern, in the US locale and the test's default time
        // zone.
        String day = new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(due));
        assertEquals("can be viewed at " + day + " - in 2 days",
                ((TextView) row(list, m -> true).findViewById(R.id.received_future_view_in_time)).getText().toString());
        // Mark all read covers only the due message; the queued one stays unread for later.
        click(inbox, R.id.received_mark_all_read);
        waitFor(() -> unread(ann) == 0);
        click(inbox, R.id.received_tab_received);
        // The backend clock moves 3 days, past the due time. The system clock is set to match so
        // the app's own time checks agree.
        Backend.advanceClock(3 * DAY);
        SystemClock.setCurrentTimeMillis(Backend.now());
        // The now due message counts as unread even though mark all read came before it was due.
        assertEquals(1, unread(ann));
        // A pull down refreshes the received tab, which then holds both messages.
        pull(inbox.findViewById(R.id.received_refresh_layout));
        waitFor(() -> list.getCount() == 2);
        View planned = row(list, m -> m.getMessage().equals("Planned"));
        // Planned keeps a future icon as a message that was queued, and it is drawn black, unread.
        assertEquals(View.VISIBLE, planned.findViewById(R.id.message_future_icon).getVisibility());
        assertEquals(0xFF000000, color(planned));
        assertEquals(0xFF9E9E9E, color(row(list, m -> m.getMessage().equals("Now"))));
    }

    @Test // row rules: other recipients counted, a follower post has no reply; a double tap leaves it unread, a single tap reads it
    public void rowLabelsAndTaps() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        UserEntity cat = register("Cat", "Dee", "cat@example.com");
        AppTest.<JSONObject>call((l, e) -> api().followUser(ann.getId(), ann.getToken(), "follow", bob.getId(), l, e));
        // A comma-separated list sends to ann and cat together, so ann's row counts 1 other
        // recipient.
        send(bob, ann.getId() + "," + cat.getId(), "Both", "", at(Backend.now() - 60_000));
        send(bob, "Followers", "All", "", "now");
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 2);
        assertEquals("(to 1 other)", ((TextView) row(list, m -> m.getMessage().equals("Both")).findViewById(R.id.message_recipients)).getText().toString());
        View all = row(list, m -> m.getMessage().equals("All"));
        assertEquals(View.VISIBLE, all.findViewById(R.id.message_follower_ic).getVisibility());
        // A post to Followers offers no reply button.
        assertEquals(View.GONE, all.findViewById(R.id.message_reply_btn).getVisibility());
        // Two taps 100 ms apart make a double tap; after a second of looper time the row is still
        // black, unread.
        tap(all, 0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0xFF000000, color(row(list, m -> m.getMessage().equals("All"))));
        // A single tap reads the message; the unread count falls to 1, with Both left, and the row
        // turns grey.
        tap(row(list, m -> m.getMessage().equals("All")), 0);
        waitFor(() -> unread(ann) == 1);
        assertEquals(0xFF9E9E9E, color(row(list, m -> m.getMessage().equals("All"))));
    }

    @Test // paging goes on after a page fails: the inbox, a conversation, a followed person's now and future tabs
    public void pagingGoesOnAfterAFailedPage() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        long t = Backend.now();
        // Each i sends one message to ann and Followers in the past, and one Followers post a day
        // ahead, giving 31 of each.
        for (int i = 1; i <= 31; i++) {
            send(bob, ann.getId() + ",Followers", "m" + i, "", at(t - 100_000 + i * 1000));
            send(bob, "Followers", "f" + i, "", at(t + DAY + i * 1000));
        }
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        // The inbox pages 10 at a time; its second page, on a path containing /received/, is made
        // to fail, and then 20 rows must come.
        failThenPage(inbox.findViewById(R.id.received_messages_list), "/received/", 10, 20);
        ConversationActivity chat = open(ConversationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ConversationActivity.class).putExtra("com.cyneren.conversation_friend_id", bob.getId()));
        // The conversation's first page of 30 is followed by a failing page, then the 31st
        // message.
        failThenPage(chat.findViewById(R.id.conversation_messages_list), "/conversation/", 30, 31);
        DiscoverMessagesActivity discover = open(DiscoverMessagesActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DiscoverMessagesActivity.class).putExtra("com.cyneren.friend_user_id", bob.getId()));
        ListView list = discover.findViewById(R.id.discover_messages_list);
        // The followed person's now tab, and then after the switch its future tab, each page 30
        // then 31 through the /forfollowers/ path.
        failThenPage(list, "/forfollowers/", 30, 31);
        click(discover, R.id.discover_tab_future);
        failThenPage(list, "/forfollowers/", 30, 31);
    }

    @Test // a tab chosen while the other tab's refresh is out keeps its own list: the inbox, a followed person's messages
    public void lateAnswerKeepsChosenTab() {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // Both messages go to ann and to Followers, so the inbox and the followed person's page
        // each have a Now and a Later.
        send(bob, ann.getId() + ",Followers", "Now", "", "now");
        send(bob, ann.getId() + ",Followers", "Later", "Soon", at(Backend.now() + DAY));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        switchDuringRefresh(inbox, inbox.findViewById(R.id.received_messages_list), R.id.received_tab_future, R.id.received_tab_received,
                R.id.received_countdown_layout);
        DiscoverMessagesActivity discover = open(DiscoverMessagesActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DiscoverMessagesActivity.class).putExtra("com.cyneren.friend_user_id", bob.getId()));
        switchDuringRefresh(discover, discover.findViewById(R.id.discover_messages_list), R.id.discover_tab_future, R.id.discover_tab_now,
                R.id.discover_countdown_layout);
    }

    /** Both tabs loaded; a refresh pulled on one tab, the other chosen before its answer, then the other way round. */
    private static void switchDuringRefresh(Activity a, ListView list, int future, int now, int countdown) {
        // The now list has loaded before anything else is done.
        waitFor(() -> "Now".equals(first(list)));
        click(a, future);
        waitFor(() -> "".equals(first(list))); // a future message's text is hidden
        // First a refresh is pulled on the future tab and now is chosen; then a refresh is pulled
        // on now and future is chosen.
        for (int to : new int[] {now, future}) {
            // The list's parent is the pull-to-refresh layout.
            pull((View) list.getParent());
            assertTrue(refreshing(list));
            click(a, to);
            waitFor(() -> !refreshing(list));
            // The late answer must not replace the chosen tab's list: its first row is Now on the
            // now tab, and empty text on the future tab.
            assertEquals(to == now ? "Now" : "", first(list));
            // The countdown shows only on the future tab.
            assertEquals(to == future, a.findViewById(countdown).getVisibility() == View.VISIBLE);
        }
    }

    private static String first(ListView list) {
        // Null on an empty list, so a wait on first never throws before any rows arrive.
        return list.getCount() > 0 ? ((MessageEntity) list.getItemAtPosition(0)).getMessage() : null;
    }

    /** The page after the first fails with a server error; once scrolled up and down again it comes. */
    static void failThenPage(ListView list, String path, int first, int then) {
        // The first page has arrived.
        waitFor(() -> list.getCount() == first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // an earlier page's pause ends
        // Going back to the top makes the later scroll to the last row a fresh scroll, one that
        // can ask for the next page.
        scrollTo(list, 0);
        // Requests whose path contains this text now fail.
        Backend.fail(path);
        // Reaching the last loaded row asks for the next page, which fails; the progress indicator
        // shows while it is out.
        scrollTo(list, first - 1);
        assertTrue(refreshing(list));
        waitFor(() -> !refreshing(list));
        // With the failure cleared, a second scroll up and down again must ask for the same page
        // and bring the list to then rows.
        Backend.fail(null);
        scrollTo(list, 0);
        scrollTo(list, first - 1);
        waitFor(() -> list.getCount() == then);
    }

    /** Scrolls the list to the row and lays it out at once, so its scroll listener runs now. */
    static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // Measured at its current size with EXACTLY specs, so the layout pass keeps the size and
        // only moves to the selected row.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Whether the list's pull-to-refresh layout shows its progress indicator. */
    static boolean refreshing(ListView list) {
        ViewGroup layout = (ViewGroup) list.getParent();
        // The refresh layout's last child is read as its progress indicator.
        return layout.getChildAt(layout.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    /** Taps on the row's text, one for each start time given (ms). */
    private static void tap(View row, int... starts) {
        View text = row.findViewById(R.id.message_message);
        long t = SystemClock.uptimeMillis();
        for (int start : starts) {
            // A down and an up 10 ms later at (5, 5) on the text view; tap(row, 0, 100) thus gives
            // two taps starting 100 ms apart.
            text.dispatchTouchEvent(MotionEvent.obtain(t + start, t + start, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(t + start, t + start + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    static String at(long ms) {
        // kk writes hours 1 to 24, and ZZ adds an RFC 822 zone offset; the US locale keeps the
        // digits Latin.
        return new SimpleDateFormat("yyyy MM dd kk:mm:ssZZ", Locale.US).format(new Date(ms));
    }

    static int unread(UserEntity user) {
        // The unread count, read straight from the server, not from any view.
        String count = call((l, e) -> api().getUnreadMessageCount(user.getId(), user.getToken(), l, e));
        try {
            // A reply without a numeric count field, or not JSON at all, fails the test with an
            // AssertionError.
            return new JSONObject(count).getInt("count");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The row on screen of the first item that matches, scrolled into view. */
    static View row(ListView list, Predicate<MessageEntity> which) {
        // The search runs from position 0 through the loaded items, so the predicate must match
        // one of them.
        int p = 0;
        while (!which.test((MessageEntity) list.getItemAtPosition(p))) p++;
        int at = p;
        list.setSelection(at);
        // Selection is only laid out later, so the wait lasts until the matched position is on
        // screen.
        waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
        // Child views are indexed from the first visible position, not from the adapter's start.
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Adapter order, top to bottom, as shown.
        for (int i = 0; i < list.getCount(); i++) texts.add(((MessageEntity) list.getItemAtPosition(i)).getMessage());
        return texts;
    }

    private static void scrollUntil(ListView list, int count) {
        waitFor(() -> {
            // Each check selects the last row again, so every page that arrives sets off the next
            // load until the count is reached.
            list.setSelection(list.getCount() - 1);
            return list.getCount() == count;
        });
    }

    /** A pull down on the refresh layout, as a finger would. */
    static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // A drag at x 100 from y 20 through 300 to 400, all with the same event time.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    private static int color(View row) {
        // Unread rows are black and read rows grey.
        return ((TextView) row.findViewById(R.id.message_message)).getCurrentTextColor();
    }

    private static String reply(View row) {
        // The sent tab's reply button shows Read or Unread.
        return ((TextView) row.findViewById(R.id.message_reply_btn)).getText().toString();
    }

    private static Dialog more(View row) {
        // The dialog last shown after the click is taken as the row's menu.
        row.findViewById(R.id.message_more_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }
}
