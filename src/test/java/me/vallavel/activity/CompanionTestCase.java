package me.vallavel.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import me.vallavel.AppTestCase;
import me.vallavel.Config;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxConnection;
import me.vallavel.msgx.MsgxService;

/**
 * The app signed in as "me", with its MsgxService; "other" acts over its own raw connection.
 */
public abstract class CompanionTestCase extends AppTestCase {

    final Application app = RuntimeEnvironment.getApplication();
    final List<JSONObject> got = new CopyOnWriteArrayList<>();
    ServiceController<MsgxService> service;
    MsgxConnection companion;
    String me, other, otherToken;

    @Before
    public void signUpBoth() throws Exception {
        other = uniqueName("bob");
        signUpAndSignIn(other);
        otherToken = UserController.getInst().getToken();
        me = uniqueName("amy");
        signUpAndSignIn(me);
        companion = new MsgxConnection(Config.SERVER_HOST, Config.SOCKET_API_PORT, otherToken);
        companion.setCommandListener((action, data) -> got.add(data));
        companion.connect();
        idleUntil(companion::isAuthorized);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        companion.disconnect();
    }

    void startService() throws Exception {
        service = Robolectric.buildService(MsgxService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MsgxService.class), service.get().onBind(null));
    }

    /** Hands the intents the app started to the service, then checks the condition. */
    void until(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            Intent intent;
            while (service != null && (intent = shadowOf(app).getNextStartedService()) != null) {
                service.get().onStartCommand(intent, 0, 1);
            }
            return condition.call();
        });
    }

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
        got.remove(json);
        return json;
    }

    /** The companion writes a packet over its own connection. */
    void send(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        assertTrue(companion.sendPacket(() -> json));
    }
}
