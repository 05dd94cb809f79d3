/*
 * Robolectric UI tests that drive the friend-profile, find-friends and invite screens as a
 * signed-in user and check both what the views show and what the server reports. Each test
 * registers users, sets up relations through the ProfileTest helpers, signs in, and reaches a
 * profile through profile(), which searches the find-friends list and opens the single match.
 * Lists shown from a profile come through list(), which clicks a count view and waits for the
 * started find-friends screen to reach a given row count. Contacts backs the invite screens with a
 * fixed three-person address book.
 */
package com.cyneren;

import static com.cyneren.ProfileTest.follow;
import static com.cyneren.ProfileTest.request;
import static com.cyneren.ProfileTest.shown;
import static com.cyneren.ProfileTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyneren.activities.ConversationActivity;
import com.cyneren.activities.DiscoverMessagesActivity;
import com.cyneren.activities.FindFriendsActivity;
import com.cyneren.activities.FriendProfileActivity;
import com.cyneren.activities.InviteActivity;
import com.cyneren.apis.JsonParser;
import com.cyneren.entities.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

public class FriendsTest extends AppTest {

    // Job 10: follow / unfollow, favourite, send a request, accept it, conversation, public messages, lists.
    @Test
    public void friendProfile() throws Exception {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        signIn(ann);
        FriendProfileActivity f = profile("Bob Cox");
        // Both buttons showing means the profile has loaded the relation between Ann and Bob;
        // clicking earlier could act on a half-built screen.
        waitFor(() -> shown(f, R.id.friend_profile_send_request_btn) && shown(f, R.id.friend_profile_fav_btn));
        assertEquals("Bob Cox", text(f, R.id.friend_profile_user_name));
        // The button text flips only after the server call returns, so each click is followed by a
        // wait before the server state is read back with following().
        click(f, R.id.friend_profile_follow_btn);
        waitFor(() -> text(f, R.id.friend_profile_follow_btn).equals("Unfollow"));
        assertEquals("following", following(ann, bob));
        click(f, R.id.friend_profile_follow_btn);
        waitFor(() -> text(f, R.id.friend_profile_follow_btn).equals("Follow"));
        assertEquals("not_following", following(ann, bob));
        click(f, R.id.friend_profile_fav_btn);
        waitFor(() -> f.findViewById(R.id.friend_profile_fav_btn).isSelected());
        // The favourites count is read from the server, so it checks the favourite was stored and
        // not just that the button was marked selected.
        String favs = AppTest.<String>call((l, e) -> api().getRecentFav(ann.getId(), ann.getToken(), l, e));
        assertEquals(1, new JSONObject(favs).getJSONArray("fav").length());
        click(f, R.id.friend_profile_send_request_btn);
        // alertMessage() is read straight after the click, so the request path has to raise its
        // alert before click() returns.
        assertEquals("Friend request sent.", alertMessage());
        assertEquals("Friend request sent", text(f, R.id.friend_profile_status));
        assertEquals("pending", status(ann, bob));
        click(f, R.id.friend_profile_public_message);
        Intent publicMessages = nextStarted(f);
        assertEquals(DiscoverMessagesActivity.class.getName(), publicMessages.getComponent().getClassName());
        // The extra carries Bob's id, the profile's owner, not Ann's.
        assertEquals(bob.getId(), publicMessages.getStringExtra("com.cyneren.friend_user_id"));

        // Bob now sees Ann's pending request from the other side, so the accept/deny layout is
        // shown instead of the send button.
        signIn(bob);
        FriendProfileActivity g = profile("Ann Bee");
        waitFor(() -> shown(g, R.id.friend_profile_request_layout));
        click(g, R.id.friend_profile_accept_request_btn);
        waitFor(() -> text(g, R.id.friend_profile_status).equals("You are friends."));
        assertEquals("confirmed", status(bob, ann));
        // A fresh profile is opened after accepting, because the conversation button and friend
        // count are checked on a screen that loads with the relation already confirmed.
        FriendProfileActivity h = profile("Ann Bee");
        waitFor(() -> shown(h, R.id.friend_profile_conversation) && shown(h, R.id.friend_profile_friend_count));
        click(h, R.id.friend_profile_conversation);
        Intent conversation = nextStarted(h);
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(ann.getId(), conversation.getStringExtra("com.cyneren.conversation_friend_id"));
        // Ann's friend list must hold exactly one row, and that row is Bob.
        assertEquals("Bob Cox", rowText(list(h, R.id.friend_profile_friend_count, 1), 0, R.id.find_friends_name));
    }

    // Job 11: people you may know, search (none found / found), add; a person's followers, following, friends, filter.
    @Test
    public void findFriends() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        UserEntity cat = register("Cat", "Day", "cat@x.example");
        UserEntity dan = register("Dan", "Eve", "dan@x.example");
        // From the assertions below, the first argument acts on the second: Bob ends up with two
        // followers (Cat, Dan), one followee (Dan) and one friend (Cat), while Ann has no relation
        // to anyone.
        befriend(bob, cat);
        follow(cat, bob);
        follow(dan, bob);
        follow(bob, dan);
        signIn(ann);
        FindFriendsActivity a = open(FindFriendsActivity.class);
        ListView list = a.findViewById(R.id.find_friends_list_view);
        // The suggestion list holds three rows, every other registered user, before any search is
        // made.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(shown(a, R.id.find_friends_people_may_know));
        // A query that matches no one swaps the list for the "No users found." text rather than
        // showing an empty list.
        search(a, "zzz");
        waitFor(() -> shown(a, R.id.find_friends_now));
        assertEquals("No users found.", text(a, R.id.find_friends_now));
        // The search is by surname and in lower case, so matching ignores case and is not limited
        // to first names.
        search(a, "cox");
        waitFor(() -> shown(a, R.id.find_friends_list_view) && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.find_friends_add_btn).performClick();
        assertEquals("Friend request sent.", alertMessage());
        assertEquals("pending", status(ann, bob));
        // The row is clicked after its add button was used, so the profile still opens for a user
        // with a pending request.
        list.performItemClick(list.getChildAt(0), 0, 0);
        FriendProfileActivity f = open(FriendProfileActivity.class, nextStarted(a));
        waitFor(() -> shown(f, R.id.friend_profile_followers) && shown(f, R.id.friend_profile_followings));
        ListView followers = list(f, R.id.friend_profile_followers, 2);
        // The followers list lives in a FindFriendsActivity, so the search view and invite layout
        // are looked up on that screen through the list's context.
        FindFriendsActivity shownList = (FindFriendsActivity) followers.getContext();
        assertEquals(View.GONE, shownList.findViewById(R.id.find_friends_invite_layout).getVisibility());
        // The add button is hidden in a profile's follower list but stays INVISIBLE, not GONE, so
        // the row keeps its layout width.
        assertEquals(View.INVISIBLE, followers.getChildAt(0).findViewById(R.id.find_friends_add_btn).getVisibility());
        ((SearchView) shownList.findViewById(R.id.find_friends_search_view)).setQuery("eve", false);
        // The query is set without submitting, so the follower list filters as the text changes;
        // "eve" keeps only Dan Eve out of the two followers.
        waitFor(() -> followers.getAdapter().getCount() == 1);
        assertEquals("Dan Eve", rowText(followers, 0, R.id.find_friends_name));
        assertEquals("Dan Eve", rowText(list(f, R.id.friend_profile_followings, 1), 0, R.id.find_friends_name));
        assertEquals("Cat Day", rowText(list(f, R.id.friend_profile_friend_count, 1), 0, R.id.find_friends_name));
    }

    // Job 12: a member is added (friend request), a non-member e-mailed, a friend offered neither.
    @Test
    public void inviteFromContacts() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        // Cat is registered and befriended in one step so that Cat is a friend, Bob only a member,
        // and Zed, from the contacts, not a member.
        befriend(ann, register("Cat", "Day", "cat@x.example"));
        // Registering Contacts under this authority makes the invite screen's contact queries
        // return the three fixed rows.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        Robolectric.buildContentProvider(Contacts.class).create(info);
        signIn(ann);
        FindFriendsActivity a = open(FindFriendsActivity.class);
        click(a, R.id.find_friends_invite_layout);
        InviteActivity i = open(InviteActivity.class, nextStarted(a));
        ListView list = i.findViewById(R.id.invite_friends_list_view);
        // Rows keep the provider's order: 0 is Bob (member, "Add"), 1 is Cat (already a friend, no
        // button), 2 is Zed (not a member, "Invite").
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Add", rowText(list, 0, R.id.invite_friends_invite_text));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.invite_friends_add_btn).getVisibility());
        assertEquals("Invite", rowText(list, 2, R.id.invite_friends_invite_text));
        list.getChildAt(0).findViewById(R.id.invite_friends_add_btn).performClick();
        assertEquals("Friend request sent.", alertMessage());
        assertEquals("pending", status(ann, bob));
        // Inviting a non-member sends an e-mail to the address from the contact row and then hides
        // that row's button.
        list.getChildAt(2).findViewById(R.id.invite_friends_add_btn).performClick();
        assertEquals("An invitation was sent to zed@x.example.", alertMessage());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.invite_friends_add_btn).getVisibility());
    }

    // Job 12: an added contact's row drawn again still offers no add.
    @Test
    public void addedContactStaysAdded() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        register("Bob", "Cox", "bob@x.example");
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        Robolectric.buildContentProvider(Contacts.class).create(info);
        signIn(ann);
        InviteActivity i = open(InviteActivity.class);
        ListView list = i.findViewById(R.id.invite_friends_list_view);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.invite_friends_add_btn).performClick();
        assertEquals("Friend request sent.", alertMessage());
        // getView with a null convertView builds a new row, so the hidden button must come from
        // the adapter's own record of the added contact, not from the view that was clicked.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.invite_friends_add_btn).getVisibility());
    }

    // Job 11: a user without an id ends the list there, keeping the users before it.
    @Test
    public void userWithoutIdKeepsEarlierUsers() {
        assertEquals(1, new JsonParser().parseUsers("[{'_id':{'$oid':'u1'}},{'firstname':'No'}]").size());
    }

    // Rule: friend states as the profile shows them: pending, confirmed, need_confirmation denied, rejected sent again.
    @Test
    public void friendStates() {
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        UserEntity cat = register("Cat", "Day", "cat@x.example");
        // Dan's friendship is set up before signing in so his profile opens already confirmed; Bob
        // gets Ann's outgoing request and Cat sends Ann an incoming one.
        befriend(ann, register("Dan", "Eve", "dan@x.example"));
        request(ann, bob);
        request(cat, ann);
        signIn(ann);
        FriendProfileActivity b = profile("Bob Cox");
        waitFor(() -> text(b, R.id.friend_profile_status).equals("Friend request pending"));
        // With a request pending neither the send nor the follow button is offered.
        assertTrue(!shown(b, R.id.friend_profile_send_request_btn) && !shown(b, R.id.friend_profile_follow_btn));
        FriendProfileActivity d = profile("Dan Eve");
        waitFor(() -> text(d, R.id.friend_profile_status).equals("You are friends."));
        assertTrue(shown(d, R.id.friend_profile_conversation) && !shown(d, R.id.friend_profile_follow_btn));
        FriendProfileActivity c = profile("Cat Day");
        waitFor(() -> shown(c, R.id.friend_profile_request_layout));
        assertEquals("This person sent you a friend request.", text(c, R.id.friend_profile_status));
        click(c, R.id.friend_profile_deny_request_btn);
        // Denying hides both the request layout and the status line on Ann's side.
        waitFor(() -> !shown(c, R.id.friend_profile_request_layout) && !shown(c, R.id.friend_profile_status));
        signIn(cat);
        FriendProfileActivity a = profile("Ann Bee");
        // The sender of a denied request sees it as declined and gets both buttons back, so a
        // second request can be sent.
        waitFor(() -> text(a, R.id.friend_profile_status).equals("Your friend request was declined."));
        assertTrue(shown(a, R.id.friend_profile_follow_btn) && shown(a, R.id.friend_profile_send_request_btn));
        click(a, R.id.friend_profile_send_request_btn);
        assertEquals("Friend request sent.", alertMessage());
        assertEquals("pending", status(cat, ann));
    }

    // Rule: followers come 30 a page; scrolling to the end loads the next page after them.
    @Test
    public void followersPaging() {
        UserEntity bob = register("Bob", "Cox", "bob@x.example");
        // 32 followers is one page of 30 plus 2, enough to need a second page.
        for (int n = 0; n < 32; n++) {
            follow(register("Fan", "No" + n, "fan" + n + "@x.example"), bob);
        }
        signIn(register("Ann", "Bee", "ann@x.example"));
        FriendProfileActivity f = profile("Bob Cox");
        waitFor(() -> shown(f, R.id.friend_profile_followers));
        ListView list = list(f, R.id.friend_profile_followers, 30);
        // Selecting row 29, the last of the first page, is what asks for the next page.
        list.setSelection(29);
        waitFor(() -> list.getAdapter().getCount() == 32);
        Set<String> names = new HashSet<>();
        // Each fan has a distinct surname No0 to No31, so 32 distinct names proves the second page
        // added the two missing fans rather than repeating rows of the first.
        for (int n = 0; n < 32; n++) {
            names.add(((UserEntity) list.getAdapter().getItem(n)).getLastName());
        }
        assertEquals(32, names.size());
    }

    /**
     * The name must match exactly one user, since the wait needs a single row before clicking it.
     */
    private static FriendProfileActivity profile(String name) {
        FindFriendsActivity a = open(FindFriendsActivity.class);
        ListView list = a.findViewById(R.id.find_friends_list_view);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter suggestions = list.getAdapter();
        search(a, name);
        // Comparing with the suggestions adapter makes the wait hold until the search results
        // replace it; a single row in the suggestion list alone would pass otherwise.
        waitFor(() -> list.getAdapter() != suggestions && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return open(FriendProfileActivity.class, nextStarted(a));
    }

    private static void search(Activity a, String query) {
        ((SearchView) a.findViewById(R.id.find_friends_search_view)).setQuery(query, true);
    }

    /**
     * count is the id of the count view on the profile to click; rows is the number of entries the
     * opened list must reach.
     */
    private static ListView list(FriendProfileActivity f, int count, int rows) {
        click(f, count);
        FindFriendsActivity a = open(FindFriendsActivity.class, nextStarted(f));
        ListView list = a.findViewById(R.id.find_friends_list_view);
        // Requiring a laid-out child as well as the adapter count lets callers read getChildAt(0)
        // straight away.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * row is an index among the list's visible children, so it only matches an adapter position
     * while the list is scrolled to the top.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Returns the server's "result" field, seen here as "following" or "not_following".
     */
    private static String following(UserEntity a, UserEntity b) throws Exception {
        String answer = AppTest.<String>call((l, e) -> api().isFollowingUser(a.getId(), a.getToken(), b.getId(), l, e));
        return new JSONObject(answer).getString("result");
    }

    /**
     * Every query returns the same three people, whatever the URI or selection.
     */
    public static class Contacts extends HostProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Each row has two values, so the caller's projection must ask for two columns, name
            // then e-mail; MatrixCursor rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Bob Cox", "bob@x.example"});
            cursor.addRow(new Object[] {"Cat Day", "cat@x.example"});
            cursor.addRow(new Object[] {"Zed Fox", "zed@x.example"});
            return cursor;
        }
    }
}
