/*
 * Drives the friend-selection screen that follows composing a message. Each test first builds the
 * same server state and sign-in with annWithFriends, then opens the screen from a composed
 * message. It toggles recipients through header views, the e-mail checkbox and header-list rows,
 * then sends. Each check either compares alertMessage with a string resource or reads a
 * recipient's received inbox back from the server.
 */
package com.cyneren;

import static com.cyneren.ComposeTest.composed;
import static com.cyneren.ComposeTest.inbox;
import static com.cyneren.ComposeTest.next;
import static com.cyneren.ComposeTest.sendFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;
import android.widget.CheckBox;

import com.cyneren.activities.SelectFriendsActivity;
import com.cyneren.backend.Backend;
import com.cyneren.entities.UserEntity;
import com.cyneren.views.SelectFriendHeaderItemView;

import org.json.JSONObject;
import org.junit.Test;

public class RecipientsTest extends AppTest {

    /**
     * Set by annWithFriends, which every test calls first; the later lists and inboxes are checked
     * against these three users.
     */
    private UserEntity ann, bob, cy;

    /** Ann with friends Bob (messaged before: recent) and Cy (her favourite). */
    private void annWithFriends() {
        ann = register("Ann", "Bee", "ann@example.com");
        bob = register("Bob", "Cole", "bob@example.com");
        cy = register("Cy", "Dunn", "cy@example.com");
        befriend(ann, bob);
        befriend(ann, cy);
        // This earlier message to Bob gives one header list its single row (Bob), which tapHeader
        // on header_list_1 relies on.
        send(ann, bob.getId(), "Earlier", "", "now");
        // Marking Cy as Ann's favourite on the server fills the other header list (header_list_2)
        // with her alone.
        AppTest.<JSONObject>call((l, e) -> api().favoriteUser(ann.getId(), ann.getToken(), cy.getId(), "true", l, e));
        // Sign-in comes last, so the app's session is Ann's once all her server data exists.
        signIn(ann);
    }

    // Job 17: nothing chosen and bad e-mail alerts; recent, favourite, me, followers and e-mail recipients.
    @Test
    public void recipients() throws Exception {
        annWithFriends();
        UserEntity dan = register("Dan", "Eck", "dan@example.com");
        UserEntity eve = register("Eve", "Fox", "eve@example.com");
        // Eve follows Ann, so the followers header must reach Eve without her being a friend.
        AppTest.<JSONObject>call((l, e) -> api().followUser(eve.getId(), eve.getToken(), "follow", ann.getId(), l, e));
        SelectFriendsActivity s = next(composed("To many"));
        // Sending with no recipient chosen must stop at the please-select alert.
        shadowOf(s).clickMenuItem(R.id.action_send);
        assertEquals(s.getString(R.string.please_select_your_friends), alertMessage());
        ((CheckBox) s.findViewById(R.id.select_friends_user_email_select_btn)).setChecked(true);
        // With the e-mail box checked, this address must raise the invalid-email alert rather than
        // send.
        type(s, R.id.select_friends_use_mail_edt, "dan@example");
        shadowOf(s).clickMenuItem(R.id.action_send);
        assertEquals(s.getString(R.string.dialog_email_invalid_message), alertMessage());

        type(s, R.id.select_friends_use_mail_edt, "dan@example.com");
        // Recent (Bob) and favourite (Cy) rows, then me (Ann) and followers (Eve), with Dan
        // reached only through the typed e-mail address.
        tapHeader(s, R.id.header_list_1);
        tapHeader(s, R.id.header_list_2);
        click(s, R.id.select_friends_header_me);
        click(s, R.id.select_friends_header_followers);
        sendFrom(s);
        // The first name is the failure message, so a failed assertion names the recipient whose
        // first received message is not "To many".
        for (UserEntity u : new UserEntity[] {ann, bob, cy, dan, eve}) {
            assertEquals(u.getFirstName(), "To many", inbox(u, "received").getJSONObject(0).getString("message"));
        }
    }

    // Rules: a checked e-mail box with no address stops the send; All selects every friend, and
    // deselecting one in a header list clears All and leaves that friend out.
    @Test
    public void allAndBlankEmail() throws Exception {
        annWithFriends();
        SelectFriendsActivity s = next(composed("To all"));
        // All selects both friends, Bob and Cy.
        click(s, R.id.select_friends_header_all);
        CheckBox useEmail = s.findViewById(R.id.select_friends_user_email_select_btn);
        useEmail.setChecked(true);
        // A checked e-mail box with an empty field blocks the send even though friends are
        // selected.
        shadowOf(s).clickMenuItem(R.id.action_send);
        assertEquals(s.getString(R.string.please_input_friend_email), alertMessage());
        // Unchecked again so the later send is not stopped by the empty address.
        useEmail.setChecked(false);

        // Tapping Cy in favourites deselects her, because All had selected her.
        tapHeader(s, R.id.header_list_2);
        assertFalse(((SelectFriendHeaderItemView) s.findViewById(R.id.select_friends_header_all)).isChecked());
        sendFrom(s);
        assertEquals("To all", inbox(bob, "received").getJSONObject(0).getString("message"));
        // Cy's received list stays empty, which proves the deselection held.
        assertEquals(0, inbox(cy, "received").length());
    }

    // Friends fail to load: the screen still opens with recents and favourites matched, and sends to me.
    @Test
    public void friendsFailToLoad() throws Exception {
        annWithFriends();
        // Every request whose path contains this part is answered with a server error, so the
        // friend list fails to load while the screen opens.
        Backend.fail("/friend/get/");
        SelectFriendsActivity s = next(composed("Just me"));
        // The failure is cleared before sending, so only the load was affected.
        Backend.fail(null);
        click(s, R.id.select_friends_header_me);
        sendFrom(s);
        assertEquals("Just me", inbox(ann, "received").getJSONObject(0).getString("message"));
    }

    /** Taps the first person of a header list (recent or favourites). */
    private static void tapHeader(SelectFriendsActivity s, int list) {
        AdapterView<?> row = s.findViewById(list);
        // Each header list holds one person in these tests, so one child means the list has
        // loaded.
        waitFor(() -> row.getChildCount() == 1);
        // Clicks position 0 with its adapter id, the same route a real tap takes to the list's
        // item-click listener.
        row.performItemClick(row.getChildAt(0), 0, row.getAdapter().getItemId(0));
    }
}
