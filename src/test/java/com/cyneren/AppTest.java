package com.cyneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.cyneren.apis.BaseApi;
import com.cyneren.apis.JsonParser;
import com.cyneren.backend.Backend;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.CustomPreferences;
import com.cyneren.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the backend stand-in serves in-process, the app's clock is the server's,
 * and the helpers drive the real views the way a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        SystemClock.setCurrentTimeMillis(Backend.now());
    }

    /**
     * Android starts each app in a new process; Robolectric keeps static state between tests, so
     * Parse's is dropped here for the next test's Parse.initialize.
     */
    @After
    public void resetParse() throws Exception {
        Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Class<?> core = Class.forName("com.parse.ParseCorePlugins");
        Method getInstance = core.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Method reset = core.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(getInstance.invoke(null));
        Method plugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        plugins.setAccessible(true);
        plugins.invoke(null);
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            // Picasso delivers its images after a short delay on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert on screen, once one shows. */
    protected static String alertMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    // Seeding through the app's own BaseApi, as another device of the app would.

    protected interface Call<T> {
        void run(Response.Listener<T> listener, Response.ErrorListener error) throws Exception;
    }

    /** Runs one BaseApi call and gives its answer; an error answer fails the test. */
    protected static <T> T call(Call<T> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        try {
            request.run(answer::set, answer::set);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor(() -> answer.get() != null);
        if (answer.get() instanceof Exception) {
            throw new AssertionError("request failed", (Exception) answer.get());
        }
        @SuppressWarnings("unchecked")
        T result = (T) answer.get();
        return result;
    }

    protected static BaseApi api() {
        return BaseApi.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A new account with the password "secret1", registered as the register screen does. */
    protected static UserEntity register(String first, String last, String email) {
        JSONObject answer = call((l, e) -> api().doRegisterUser(l, e, first, last, email, "secret1", "United States"));
        return new JsonParser().parseUser(answer);
    }

    /** Stores the user as this device's signed-in user, as a login does. */
    protected static void signIn(UserEntity user) {
        CustomPreferences.init(RuntimeEnvironment.getApplication());
        Utilities.saveUserInfo(user);
    }

    protected static void befriend(UserEntity from, UserEntity to) {
        AppTest.<String>call((l, e) -> api().sendFriendRequest(from.getId(), from.getToken(), to.getId(), l, e));
        AppTest.<String>call((l, e) -> api().responseFriendRequest(to.getId(), to.getToken(), from.getId(), "accept", l, e));
    }

    /** A text message; recipients as the compose screen sends them, queue "now" or a date. */
    protected static void send(UserEntity from, String recipients, String text, String teaser, String queue) {
        AppTest.<JSONObject>call((l, e) -> api().composeMessage(from.getId(), from.getToken(), recipients, text, teaser,
                "text", queue, l, e));
    }

    /** A platform content provider the test host lacks; a subclass answers what a test needs. */
    public abstract static class HostProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
