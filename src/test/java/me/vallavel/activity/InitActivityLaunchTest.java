/*
 * Launches InitActivity in three situations and checks where it routes. A stored token leads to
 * MainActivity as a new cleared task. The clear_user extra signs out and offers sign-in and
 * sign-up. Push extras lead to ChatActivity over MainActivity, or to MainActivity with the text.
 * Each test signs in a new account first, so a token is stored before the activity starts.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.model.UserController;
import me.vallavel.utils.Settings;
import me.vallavel.utils.SoundUtils;

public class InitActivityLaunchTest extends AppTestCase {

    private Intent launch(Intent intent) throws Exception {
        Robolectric.buildActivity(InitActivity.class, intent).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The next activity may start after setup returns, so the looper is idled until one is
        // queued; peek leaves it for the get below, which removes it.
        idleUntil(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), InitActivity.class);
    }

    @Test
    public void storedTokenOpensChatListClearingTaskAndFirstStartStoresBundledSound() throws Exception {
        signUpAndSignIn(uniqueName("init"));
        Intent next = launch(intent());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only the two task flags are masked out, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Robolectric's system has no notification ringtone called Adara.
        assertEquals(SoundUtils.CUSTOM_SOUND_FILE, Settings.getSound().toString());
    }

    @Test
    public void clearUserDropsTokenAndUserAndShowsSignIn() throws Exception {
        signUpAndSignIn(uniqueName("clear"));
        InitActivity activity = Robolectric.buildActivity(InitActivity.class,
                intent().putExtra("clear_user", true)).setup().get();
        View input = activity.findViewById(R.id.layout_input);
        // Waiting for the input layout to show comes before the checks that the token and user are
        // gone.
        idleUntil(() -> input.getVisibility() == View.VISIBLE);
        assertNull(UserController.getInst().getToken());
        assertNull(UserController.getInst().getUser());
        activity.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushOpensChatOverChatListOrChatListWithExtras() throws Exception {
        signUpAndSignIn(uniqueName("push"));
        // Robolectric hands out the last started first: the chat, then the list under it.
        Intent top = launch(intent().putExtra("from_push", true).putExtra("chat_id", 42L));
        assertEquals(ChatActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(42L, top.getLongExtra("chat_id", -1));
        // The list is taken off the queue here, so the next launch waits for a new start instead
        // of returning it.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        // Without a chat_id, MainActivity is the next start and carries the push text.
        Intent list = launch(intent().putExtra("from_push", true).putExtra("text", "hi"));
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("hi", list.getStringExtra("text"));
    }
}
