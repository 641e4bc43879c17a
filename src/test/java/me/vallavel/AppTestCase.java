package me.vallavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.Database;
import me.vallavel.imageloader.ImageCache;
import me.vallavel.imageloader.ImageFetcher;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.LangManager;

/**
 * Base of the tests that run the app (MsgxApplication) against the stand-in server.
 * Robolectric keeps static fields from one test to the next, so the app's singletons are
 * dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String PASSWORD = "secret1";

    @After
    public void resetSingletons() throws Exception {
        clear(LangManager.class, "sInstance");
        clear(UserController.class, "sInstance");
        clear(Database.class, "sInstance");
        clear(ImageCache.class, "sInstance");
        clear(ImageFetcher.class, "sInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A user name no other test of this run has taken. */
    public static String uniqueName(String prefix) {
        return prefix + (System.nanoTime() % 1000000000L);
    }

    /** Creates the account on the server and signs in, which stores its token and user. */
    public static User signUpAndSignIn(String username) throws Exception {
        RestApiClient.signUp(username, PASSWORD, null, null, MsgxApplication.getAppId());
        return RestApiClient.signIn(username, PASSWORD, MsgxApplication.getAppId());
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in 30 s", condition.call());
    }
}
