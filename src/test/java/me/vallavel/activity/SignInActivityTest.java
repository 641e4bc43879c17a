/*
 * Robolectric tests drive the sign-in screen against the test server. Each test registers a unique
 * account through RestApiClient, fills the login and password fields, clicks the button and idles
 * the main looper until the screen reacts. One test follows a good sign-in to the chat list and
 * checks what it stores; the other checks the wrong-password, empty-password and offline messages.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.vallavel.AppTestCase;
import me.vallavel.NoServer;
import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.model.UserController;

public class SignInActivityTest extends AppTestCase {

    /**
     * Builds a new, fully set-up activity on every call, so each attempt starts from a fresh
     * screen. The click only starts the attempt, so a caller that expects a server answer must
     * wait afterwards.
     */
    private static SignInActivity signIn(String login, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_login)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        return activity;
    }

    /**
     * Consumes the next launch intent, so two calls in a row read two different launches. With no
     * launch pending, getComponent is called on null and the test fails.
     */
    private static String next(SignInActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInStoresUserOpensChatListAndRemembersLogin() throws Exception {
        String name = uniqueName("in");
        RestApiClient.signUp(name, PASSWORD, null, null, MsgxApplication.getAppId());
        SignInActivity activity = signIn(name, PASSWORD);
        // peek leaves the intent in place for next() to consume.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals(name, UserController.getInst().getUser().username);
        assertNotNull(PreferencesManager.getInst().get("user_token", null));
        // The default of true would fail this check, so it passes only once false has been stored.
        assertFalse(PreferencesManager.getInst().get("new_user_sign_up", true));
        // A second, separate activity shows the login from the earlier sign-in, so the login
        // outlives the first activity.
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(name, ((EditText) again.findViewById(R.id.input_login)).getText().toString());
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoServerShowTheirMessages() throws Exception {
        String name = uniqueName("wrong");
        RestApiClient.signUp(name, PASSWORD, null, null, MsgxApplication.getAppId());
        SignInActivity activity = signIn(name, "not" + PASSWORD);
        TextView error = (TextView) activity.findViewById(R.id.error_view);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Unable to sign in with these credentials.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.forgot_pass_text), error.getText().toString());
        // Both the error text and the recover button open RecoverActivity. Because next() consumes
        // each launch, the second check sees a new launch.
        error.performClick();
        assertEquals(RecoverActivity.class.getName(), next(activity));
        activity.findViewById(R.id.btn_recover).performClick();
        assertEquals(RecoverActivity.class.getName(), next(activity));

        // An empty password is refused before any request is made, so the toast is read with no
        // wait.
        signIn(name, "");
        assertEquals(activity.getString(R.string.error_login_pwd_empty), ShadowToast.getTextOfLatestToast());

        // Without the server the same correct credentials fail, and the error view shows the
        // check-connection text in place of the forgot-password text.
        NoServer.run(() -> {
            TextView offline = (TextView) signIn(name, PASSWORD).findViewById(R.id.error_view);
            idleUntil(() -> offline.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.error_check_connection), offline.getText().toString());
        });
    }
}
