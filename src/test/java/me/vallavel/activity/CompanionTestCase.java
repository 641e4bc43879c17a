/*
 * Signs up two users for each test, leaves the app signed in as the second, and connects the first
 * over a raw socket that records every packet it receives. until, find, await and send let tests
 * exchange packets with the app through that socket.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vallavel.AppTestCase;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxConnection;
import me.vallavel.msgx.MsgxService;

/**
 * The app signed in as "me", with its MsgxService; "other" acts over its own raw connection.
 */
public abstract class CompanionTestCase extends AppTestCase {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so packets added by the connection's callback do not disturb a scan that is
     * in progress.
     */
    final List<JSONObject> got = new CopyOnWriteArrayList<>();
    MsgxConnection companion;
    String me, other, otherToken;

    @Before
    public void signUpBoth() throws Exception {
        other = uniqueName("bob");
        signUpAndSignIn(other);
        // The token is captured before me signs in, since signing in stores the new user's token
        // in UserController and the app then runs as me.
        otherToken = UserController.getInst().getToken();
        me = uniqueName("amy");
        signUpAndSignIn(me);
        companion = connect(otherToken);
        companion.setCommandListener((action, data) -> got.add(data));
    }

    @After
    public void stop() {
        companion.disconnect();
    }

    /** Hands the intents the app started to the service, then checks the condition. */
    void until(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> deliver() && condition.call());
    }

    /**
     * Returns the oldest matching packet without removing it, or null when none matches.
     */
    JSONObject find(String action) {
        for (JSONObject json : got) {
            if (json.optString("action").equals(action)) {
                return json;
            }
        }
        return null;
    }

    JSONObject await(String action) throws Exception {
        until(() -> find(action) != null);
        JSONObject json = find(action);
        // Removing it lets the next await for the same action find a later packet.
        got.remove(json);
        return json;
    }

    /** The companion writes a packet over its own connection. */
    void send(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate String key and value; an odd count or a non-String key throws.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        assertTrue(companion.sendPacket(() -> json));
    }
}
