// Stand-in for the Facebook and Twitter sign-in screens, shared by the stand-ins in stubs/com/facebook and stubs/com/twitter.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Signs in the account whose id the system property {@code key} gives; with none set the sign-in
 * is cancelled. As from the real screen, the answer, with the id under {@code key}, comes to the
 * activity's onActivityResult on the main thread.
 */
public final class SignInScreen {

    private SignInScreen() {
    }

    public static void answer(final Activity activity, final int requestCode, String key) {
        String userId = System.getProperty(key);
        final Intent data = new Intent();
        data.putExtra(key, userId);
        final int resultCode = userId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // onActivityResult is protected: the answer is handed in as the system would.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
