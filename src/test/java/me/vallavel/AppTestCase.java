/*
 * Gives the app tests shared steps: making and signing in accounts on the server, building
 * MsgxService and routing the app's bindService and startService calls to it, and polling
 * conditions while the main looper runs. A test signs in first and then calls startService. After
 * that, deliver pumps the intents the app starts into the service, and resetSingletons undoes both
 * after every test.
 */
package me.vallavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.database.Database;
import me.vallavel.imageloader.ImageCache;
import me.vallavel.imageloader.ImageFetcher;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxConnection;
import me.vallavel.msgx.MsgxService;
import me.vallavel.utils.LangManager;

/**
 * Base of the tests that run the app (MsgxApplication) against the stand-in server.
 * Robolectric keeps static fields from one test to the next, so the app's singletons are
 * dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String PASSWORD = "secret1";

    /** The app's messaging service once startService has run; destroyed after the test. */
    protected ServiceController<MsgxService> service;

    @After
    public void resetSingletons() throws Exception {
        // The service is destroyed before the fields are nulled, so its onDestroy still runs with
        // this test's instances in place.
        if (service != null) {
            service.destroy();
        }
        clear(LangManager.class, "sInstance");
        clear(UserController.class, "sInstance");
        clear(Database.class, "sInstance");
        clear(ImageCache.class, "sInstance");
        clear(ImageFetcher.class, "sInstance");
    }

    /**
     * Nulls a static field by reflection; a renamed or removed field makes getDeclaredField throw,
     * failing the teardown of every test.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A user name no other test of this run has taken. */
    public static String uniqueName(String prefix) {
        // The suffix is the last nine digits of nanoTime; for example, 12345678901234 with prefix
        // bob gives bob678901234.
        return prefix + (System.nanoTime() % 1000000000L);
    }

    /** Creates the account on the server and signs in, which stores its token and user. */
    public static User signUpAndSignIn(String username) throws Exception {
        RestApiClient.signUp(username, PASSWORD, null, null, MsgxApplication.getAppId());
        return RestApiClient.signIn(username, PASSWORD, MsgxApplication.getAppId());
    }

    /** Creates MsgxService for the stored user and hands its binder to the screens that bind it. */
    protected void startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MsgxService.class).create();
        // Robolectric answers bindService for this component with the binder from this single
        // onBind call, so every screen binds the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MsgxService.class), service.get().onBind(null));
    }

    /** Hands the intents the app started (MsgxServiceHelper) to the service; true, to sit in a condition. */
    protected boolean deliver() {
        Intent intent;
        // Drains the queue of started-service intents, passing each with flags 0 and startId 1;
        // before startService, the intents stay queued for a later call.
        while (service != null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
        }
        // Always true, so it can lead an && chain and run before the condition is checked.
        return true;
    }

    /** Opens a socket connection with the token, as another user or device would, once authorised. */
    public static MsgxConnection connect(String token) throws Exception {
        MsgxConnection connection = new MsgxConnection(Config.SERVER_HOST, Config.SOCKET_API_PORT, token);
        connection.connect();
        // Returns only once isAuthorized holds, so packets sent right after go out on an
        // authorised connection.
        idleUntil(connection::isAuthorized);
        return connection;
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The 20 ms sleep lets network threads progress between polls, and each idle runs what
        // they posted to the main looper.
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is called once more here, so any side effect it has, such as deliver, runs
        // again after the loop.
        assertTrue("condition not met in 30 s", condition.call());
    }
}
