/*
 * Checks password recovery. recover fills the email and phone fields and taps Done, and toastOf
 * clears earlier toasts so it can wait for the toast of that one attempt. A known email or phone
 * swaps the form for a done message. Unknown, malformed or empty input gives the recover error
 * toast, and an unreachable server gives the connection one.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.vallavel.AppTestCase;
import me.vallavel.NoServer;
import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;

public class RecoverActivityTest extends AppTestCase {

    private static RecoverActivity recover(String email, String phone) {
        RecoverActivity activity = Robolectric.buildActivity(RecoverActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_phone)).setText(phone);
        activity.findViewById(R.id.btn_done).performClick();
        return activity;
    }

    private static String toastOf(String email, String phone) throws Exception {
        // Without the reset, a toast left over from an earlier attempt would end the wait at once.
        ShadowToast.reset();
        recover(email, phone);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void knownEmailSwitchesToDoneAndNextTapCloses() throws Exception {
        String name = uniqueName("rec");
        RestApiClient.signUp(name, PASSWORD, name + "@example.com", null, MsgxApplication.getAppId());
        // The email alone is enough; the phone field is left empty.
        RecoverActivity activity = recover(name + "@example.com", "");
        TextView info = (TextView) activity.findViewById(R.id.info_view);
        idleUntil(() -> info.getText().toString().equals(activity.getString(R.string.recover_password_done)));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_phone).getVisibility());
        Button button = (Button) activity.findViewById(R.id.btn_done);
        // On success the button is relabelled as sign in, and tapping it finishes the screen.
        assertEquals(activity.getString(R.string.sign_in_btn), button.getText().toString());
        button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneOrBothKnownOthersFailWithTheirMessages() throws Exception {
        String name = uniqueName("recp");
        // The suffix is the nanoTime remainder plus 10,000,000, so each run signs up a different
        // number; a remainder of 1234567 gives "+1 555 11234567".
        String phone = "+1 555 " + (System.nanoTime() % 10000000L + 10000000L);
        RestApiClient.signUp(name, PASSWORD, name + "@example.com", phone, MsgxApplication.getAppId());
        RecoverActivity activity = recover("", phone);
        idleUntil(() -> activity.findViewById(R.id.layout_email).getVisibility() == View.GONE);
        String failed = MsgxApplication.getInstance().getString(R.string.error_recover);
        // An unknown email, a malformed email, a two-digit phone and two empty fields each get the
        // same recover error.
        assertEquals(failed, toastOf(name + "@nowhere.example.com", ""));
        assertEquals(failed, toastOf("not-an-email", ""));
        assertEquals(failed, toastOf("", "12"));
        assertEquals(failed, toastOf("", ""));
        // Inside NoServer.run, even a known email gets the connection error instead.
        NoServer.run(() -> assertEquals(MsgxApplication.getInstance().getString(R.string.error_check_connection),
                toastOf(name + "@example.com", "")));
    }
}
