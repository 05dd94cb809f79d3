/*
 * Drives the account screens end to end: each test seeds accounts through the app's API, opens
 * activities under Robolectric, types into and clicks their real views, then checks the next
 * started activity, the alert shown, the user saved on the device or what the server now holds.
 * Social sign-in tests set system properties before clicking the sign-in buttons, and the @After
 * method removes them. Small helpers open the register form once its country spinner is filled,
 * fill its four text fields, and ask the server which e-mail a social id maps to.
 */
package com.cyneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyneren.activities.ComposeMessageActivity;
import com.cyneren.activities.FindFriendsActivity;
import com.cyneren.activities.HomeActivity;
import com.cyneren.activities.LoginActivity;
import com.cyneren.activities.ProfileActivity;
import com.cyneren.activities.ReceivedMessagesActivity;
import com.cyneren.activities.RegisterActivity;
import com.cyneren.activities.ResetPasswordActivity;
import com.cyneren.backend.Backend;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.Utilities;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {

    /**
     * System properties are JVM-wide and outlive a test, so every key the tests here set is
     * cleared; otherwise a later test in the same JVM would still see it.
     */
    @After
    public void clearStandIns() {
        for (String key : new String[] {"facebook.id", "facebook.first_name", "facebook.last_name", "facebook.email", "twitter.id"}) {
            System.clearProperty("standin." + key);
        }
    }

    /**
     * Assumes an explicit intent: getComponent() returns null for an implicit one and this would
     * throw.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Waits until the country spinner has a selected item, so tests touch the form only after it
     * is filled.
     */
    private static RegisterActivity openRegister(Intent intent) {
        RegisterActivity activity = open(RegisterActivity.class, intent);
        Spinner country = (Spinner) activity.findViewById(R.id.register_country_spn);
        waitFor(() -> country.getSelectedItem() != null);
        return activity;
    }

    /**
     * Writes all four fields each call, so a later call fully replaces an earlier attempt; the
     * country stays as the spinner chose it.
     */
    private static void fillRegister(Activity a, String first, String last, String email, String password) {
        type(a, R.id.register_first_name_edt, first);
        type(a, R.id.register_last_name_edt, last);
        type(a, R.id.register_email_edt, email);
        type(a, R.id.register_password_edt, password);
    }

    /**
     * The same id goes into both the Facebook and Twitter fields, so one helper serves both and
     * the flag picks which the server checks; optString gives an empty string when the answer has
     * no e-mail.
     */
    private static String socialLogin(boolean facebook, String id) {
        UserEntity who = new UserEntity();
        who.setFacebookId(id);
        who.setTwitterId(id);
        return AppTest.<JSONObject>call((l, e) -> api().checkSocialLogin(facebook, who, l, e)).optString("email");
    }

    // Job 1: the application starts the launcher, which shows the public feed and the menu.
    @Test
    public void launcherShowsPublicFeedAndMenu() {
        // Exactly one message, sent now to followers, must exist before the feed opens; the list
        // is later expected to hold just this row.
        send(register("Ann", "Bee", "ann@x.example"), "Followers", "Hello all", "", "now");
        // The package's launch intent is passed as the starting intent, as a launcher would
        // deliver it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyneren");
        assertTrue(RuntimeEnvironment.getApplication() instanceof FutrApplication);
        HomeActivity home = (HomeActivity) open(HomeActivity.class, launch);
        ListView list = (ListView) home.findViewById(R.id.discover_messages_list);
        // The feed loads over the network, so wait until the adapter holds exactly one row before
        // reading it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row view is built straight from the adapter, so reading its text needs no layout
        // pass.
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_message);
        assertEquals("Hello all", row.getText().toString());

        // A RoboMenu filled by the activity's own onCreateOptionsMenu lets visibility be checked
        // with no one signed in: compose and settings show, profile does not.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_compose_message).isVisible());
        assertTrue(menu.findItem(R.id.action_setting).isVisible());
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        // Signed out, find friends opens directly but received messages leads to the login screen.
        shadowOf(home).clickMenuItem(R.id.action_find_friends);
        assertEquals(FindFriendsActivity.class.getName(), screen(nextStarted(home)));
        shadowOf(home).clickMenuItem(R.id.action_received_message);
        assertEquals(LoginActivity.class.getName(), screen(nextStarted(home)));
    }

    // Rule: compose and messages need a signed-in user; Up from another screen goes Home.
    @Test
    public void menuFollowsSignIn() {
        // signIn only writes the user to preferences, so the home screen sees a signed-in user
        // without a login request.
        signIn(register("Ann", "Bee", "ann@x.example"));
        HomeActivity home = open(HomeActivity.class);
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_compose_message);
        assertEquals(ComposeMessageActivity.class.getName(), screen(nextStarted(home)));
        shadowOf(home).clickMenuItem(R.id.action_received_message);
        assertEquals(ReceivedMessagesActivity.class.getName(), screen(nextStarted(home)));
        // Up on the login screen must both start Home and finish itself; isFinishing shows
        // finish() was called.
        LoginActivity login = open(LoginActivity.class);
        shadowOf(login).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), screen(nextStarted(login)));
        assertTrue(login.isFinishing());
    }

    // Job 2: register with e-mail; the account exists on the server; an e-mail taken is refused.
    @Test
    public void registerWithEmail() {
        // The taken address is registered first through the API, with password secret1.
        register("Ann", "Bee", "ann@x.example");
        RegisterActivity reg = openRegister(null);
        // Same address again: the server refuses it and the form shows the e-mail-exists alert.
        fillRegister(reg, "Cid", "Dee", "ann@x.example", "pw1234");
        click(reg, R.id.register_btn);
        assertEquals(reg.getString(R.string.dialog_email_exists_message), alertMessage());

        // Only the e-mail changes; the names and password keep their values from the refused
        // attempt.
        type(reg, R.id.register_email_edt, "cid@x.example");
        click(reg, R.id.register_btn);
        // The new user is saved on the device only once the answer arrives, so wait for a
        // non-empty saved id.
        waitFor(() -> Utilities.getSavedUserInfo().getId().length() > 0);
        // A separate API login with the new credentials proves the account exists on the server,
        // and its user id must equal the saved one.
        JSONObject login = call((l, e) -> api().doLoginUser("cid@x.example", "pw1234", l, e));
        assertEquals("logged_in", login.optString("result"));
        assertEquals(login.optString("userid"), Utilities.getSavedUserInfo().getId());
        // After registering, the app shows an invite-friends dialog; it is picked out of all
        // dialogs shown by its list view, and after it is dismissed the received messages screen
        // is expected as the next started activity.
        Dialog invite = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.invite_friends_list_view) != null).findFirst().get();
        invite.dismiss();
        assertEquals(ReceivedMessagesActivity.class.getName(), screen(nextStarted(reg)));
    }

    // Rule: empty fields and bad e-mails are refused before any request, on each form.
    @Test
    public void formsRefuseEmptyAndBadEmail() {
        // An empty last name gives the required-field alert before any e-mail check.
        RegisterActivity reg = openRegister(null);
        fillRegister(reg, "Cid", "", "cid@x.example", "pw");
        click(reg, R.id.register_btn);
        assertEquals(reg.getString(R.string.dialog_require_field_message), alertMessage());
        // With every field filled, an address with no dot after the @, such as cid@x, gives the
        // invalid-e-mail alert.
        fillRegister(reg, "Cid", "Dee", "cid@x", "pw");
        click(reg, R.id.register_btn);
        assertEquals(reg.getString(R.string.dialog_email_invalid_message), alertMessage());

        // Login with the password left empty gives the required-field alert.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_email_edt, "cid@x.example");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.dialog_require_field_message), alertMessage());
        type(login, R.id.login_password_edt, "pw");
        // An address without @ gives the invalid-e-mail alert.
        type(login, R.id.login_email_edt, "cid.example");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.dialog_email_invalid_message), alertMessage());

        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        // Spaces alone count as empty on the reset form.
        type(reset, R.id.reset_email_edt, "   ");
        click(reset, R.id.reset_btn);
        assertEquals(reset.getString(R.string.dialog_require_field_message), alertMessage());
    }

    // Job 3: log in with e-mail and password (a wrong one refused); the links to register and reset.
    @Test
    public void logInWithEmail() {
        // The account's password is secret1, so secret2 below is the wrong one.
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_register);
        assertEquals(RegisterActivity.class.getName(), screen(nextStarted(login)));
        click(login, R.id.login_forgot_password);
        assertEquals(ResetPasswordActivity.class.getName(), screen(nextStarted(login)));

        type(login, R.id.login_email_edt, "ann@x.example");
        // A wrong password gives the try-again alert and the screen stays.
        type(login, R.id.login_password_edt, "secret2");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.dialog_try_again), alertMessage());
        type(login, R.id.login_password_edt, "secret1");
        click(login, R.id.login_btn);
        // The right password opens the profile and saves both the id and the token of the
        // registered account.
        Intent profile = nextStarted(login);
        assertEquals(ProfileActivity.class.getName(), screen(profile));
        assertEquals(ann.getId(), Utilities.getSavedUserInfo().getId());
        assertEquals(ann.getToken(), Utilities.getSavedUserInfo().getToken());
    }

    // Job 4: Facebook: a known account opens the profile; a new one registers from the prefilled form.
    @Test
    public void signInWithFacebook() {
        // The longer doRegisterUser overload links a social id at sign-up: here the FacebookId
        // field with value fb100.
        JSONObject ann = call((l, e) -> api().doRegisterUser(l, e, "Ann", "Bee", "ann@x.example", "secret1",
                "United States", "FacebookId", "fb100"));
        // The Facebook id is set before clicking; fb100 matches the account above, so the profile
        // is expected.
        System.setProperty("standin.facebook.id", "fb100");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_with_fb_btn);
        assertEquals(ProfileActivity.class.getName(), screen(nextStarted(login)));
        assertEquals(ann.optString("userid"), Utilities.getSavedUserInfo().getId());

        // fb200 matches no account, so the register form opens prefilled with these name and
        // e-mail values.
        System.setProperty("standin.facebook.id", "fb200");
        System.setProperty("standin.facebook.first_name", "Cid");
        System.setProperty("standin.facebook.last_name", "Dee");
        System.setProperty("standin.facebook.email", "cid@x.example");
        click(login, R.id.login_with_fb_btn);
        // The intent login started is used to build the register screen, so its prefilled extras
        // arrive as the app sent them.
        RegisterActivity reg = openRegister(nextStarted(login));
        assertEquals("Cid", text(reg, R.id.register_first_name_edt));
        assertEquals("Dee", text(reg, R.id.register_last_name_edt));
        assertEquals("cid@x.example", text(reg, R.id.register_email_edt));
        type(reg, R.id.register_password_edt, "pw1234");
        click(reg, R.id.register_btn);
        // Waits until the saved user differs from the first account, meaning the new registration
        // has been saved.
        waitFor(() -> !Utilities.getSavedUserInfo().getId().equals(ann.optString("userid")));
        // The server now maps fb200 to the new e-mail, showing the id was sent with the
        // registration.
        assertEquals("cid@x.example", socialLogin(true, "fb200"));
    }

    // Job 5: Twitter: a known account opens the profile; a new one registers with its Twitter id.
    @Test
    public void signInWithTwitter() {
        // Same flow for Twitter, with the account linked through the TwitterId field to id 100.
        JSONObject ann = call((l, e) -> api().doRegisterUser(l, e, "Ann", "Bee", "ann@x.example", "secret1",
                "United States", "TwitterId", "100"));
        System.setProperty("standin.twitter.id", "100");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_with_tw_btn);
        assertEquals(ProfileActivity.class.getName(), screen(nextStarted(login)));
        assertEquals(ann.optString("userid"), Utilities.getSavedUserInfo().getId());

        // No name or e-mail is set for Twitter, so the form is filled by hand below.
        System.setProperty("standin.twitter.id", "200");
        click(login, R.id.login_with_tw_btn);
        RegisterActivity reg = openRegister(nextStarted(login));
        fillRegister(reg, "Cid", "Dee", "cid@x.example", "pw1234");
        click(reg, R.id.register_btn);
        waitFor(() -> !Utilities.getSavedUserInfo().getId().equals(ann.optString("userid")));
        assertEquals("cid@x.example", socialLogin(false, "200"));

        // The register screen's own button: its loading dialog closes, so the form can be finished.
        String cid = Utilities.getSavedUserInfo().getId();
        // The id saved above lets the final wait tell when the third account has replaced the
        // second on the device.
        System.setProperty("standin.twitter.id", "300");
        click(login, R.id.login_register);
        RegisterActivity own = openRegister(nextStarted(login));
        click(own, R.id.login_with_tw_btn);
        waitFor(() -> !text(own, R.id.register_bottom_text).isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        fillRegister(own, "Eve", "Fox", "eve@x.example", "pw1234");
        click(own, R.id.register_btn);
        waitFor(() -> !Utilities.getSavedUserInfo().getId().equals(cid));
        assertEquals("eve@x.example", socialLogin(false, "300"));
    }

    // Job 6: reset password: an unknown e-mail is reported, a known one is sent and closes the screen.
    @Test
    public void resetPassword() {
        // Only the registered address exists, so any other address is unknown to the server.
        register("Ann", "Bee", "ann@x.example");
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        type(reset, R.id.reset_email_edt, "bob@x.example");
        click(reset, R.id.reset_btn);
        assertEquals(reset.getString(R.string.dialog_reset_email_not_found), alertMessage());
        assertFalse(reset.isFinishing());
        // Leading and trailing spaces are accepted: the known address is found and the sent alert
        // shows.
        type(reset, R.id.reset_email_edt, " ann@x.example ");
        click(reset, R.id.reset_btn);
        assertEquals(reset.getString(R.string.dialog_reset_email_sent), alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the sent alert closes the screen, which may happen after the click
        // returns, so wait for it.
        waitFor(reset::isFinishing);
    }

    // Job 26: the profile opened after a login pairs the user with this device's installation.
    @Test
    public void deviceLoginPairsInstallation() {
        // The device's installation gets its object id asynchronously, so wait for it before
        // signing in.
        UserEntity ann = register("Ann", "Bee", "ann@x.example");
        waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        signIn(ann);
        // The profile is opened with the user_profile extra set to true, the way it opens after a
        // login.
        open(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("com.cyneren.user_profile", true));
        // The backend records the pairing asynchronously; it must then name this device's
        // installation for the user.
        waitFor(() -> Backend.installationOf(ann.getId()) != null);
        assertEquals(ParseInstallation.getCurrentInstallation().getObjectId(), Backend.installationOf(ann.getId()));
    }
}
