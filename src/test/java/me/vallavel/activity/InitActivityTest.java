/*
 * Opens the first screen with no user signed in and waits for the language request to answer. It
 * then checks that the input layout is shown and the progress view is hidden. The sign-in button
 * should carry the server's text, while the sign-up button keeps its bundled string.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import me.vallavel.AppTestCase;
import me.vallavel.R;

public class InitActivityTest extends AppTestCase {

    @Test
    public void launchWithoutUserShowsSignInAndSignUpWithServerTexts() throws Exception {
        // setup() runs create, start and resume, so the language request is already under way when
        // the wait begins.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        View inputLayout = activity.findViewById(R.id.layout_input);

        // The language request answers (the stand-in server), and its callback shows the buttons.
        idleUntil(() -> inputLayout.getVisibility() == View.VISIBLE);

        // The progress view is expected to be INVISIBLE rather than GONE once loading ends.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        // stubs/server/lang.tsv gives login_start_btn and not register_start_btn, which stays bundled.
        assertEquals("Log in",
                ((Button) activity.findViewById(R.id.btn_sign_in)).getText().toString());
        assertEquals(activity.getString(R.string.register_start_btn),
                ((Button) activity.findViewById(R.id.btn_sign_up)).getText().toString());
    }
}
