package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.vallavel.R;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void launchWithoutUserShowsSignInAndSignUpWithServerTexts() throws Exception {
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        View inputLayout = activity.findViewById(R.id.layout_input);

        // The language request answers (the stand-in server), and its callback shows the buttons.
        long deadline = System.currentTimeMillis() + 30000;
        while (inputLayout.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, inputLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        // stubs/server/lang.tsv gives login_start_btn and not register_start_btn, which stays bundled.
        assertEquals("Log in",
                ((Button) activity.findViewById(R.id.btn_sign_in)).getText().toString());
        assertEquals(activity.getString(R.string.register_start_btn),
                ((Button) activity.findViewById(R.id.btn_sign_up)).getText().toString());
    }
}
