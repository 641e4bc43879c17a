/*
 * Robolectric tests walk the two-page sign-up pager: page 0 takes login and password, and page 1
 * takes email and phone, whose done button creates the account. start() sets the activity and
 * pager fields that page() and submit() read, so it must run first in each test. Each check is one
 * submit() call that fills a page, clicks, waits for an outcome and asserts which page the pager
 * shows.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.model.UserController;
import me.vallavel.utils.LangManager;

public class SignUpActivityTest extends AppTestCase {

    private SignUpActivity activity;
    private ViewPager pager;

    private View page(int index) {
        return activity.getActiveFragment(index).getView();
    }

    /** Fills and submits a page; returns its error text once the page changed or an answer came. */
    private String submit(int index, String first, String second, int pageAfter) throws Exception {
        View page = page(index);
        TextView error = (TextView) page.findViewById(R.id.error_view);
        // Cleared first, so any text seen afterwards is a new error from this click.
        error.setText("");
        ((EditText) page.findViewById(index == 0 ? R.id.input_login : R.id.input_email)).setText(first);
        ((EditText) page.findViewById(index == 0 ? R.id.input_password : R.id.input_phone)).setText(second);
        // Page 0 moves on with its next button; page 1 finishes with done. The index picks the
        // matching fields and button.
        page.findViewById(index == 0 ? R.id.btn_next : R.id.btn_done).performClick();
        // Three outcomes end the wait: the pager moved, an error appeared, or another screen was
        // launched after the account was made.
        idleUntil(() -> pager.getCurrentItem() != index || error.length() > 0
                || shadowOf(activity).peekNextStartedActivity() != null);
        // pageAfter is where the user should land: for example 1 after a good page 0, or 0 when a
        // page-1 submit fails on the login.
        assertEquals(pageAfter, pager.getCurrentItem());
        return error.getText().toString();
    }

    private void start() throws Exception {
        // The launcher has loaded the language before this screen opens.
        boolean[] loaded = new boolean[1];
        // The callback only flags completion; idleUntil runs the looper until it fires.
        LangManager.getInstance().loadLanguage(false, () -> loaded[0] = true);
        idleUntil(() -> loaded[0]);
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.view_pager);
    }

    @Test
    public void signUpCreatesAccountSignsInAndOpensChatList() throws Exception {
        String name = uniqueName("up");
        start();
        submit(0, name, PASSWORD, 1);
        // The phone field's formatter makes this "(234) 567-8901".
        submit(1, name + "@example.com", "2345678901", 1);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, UserController.getInst().getUser().username);
        // A sign-up leaves this flag true, while the sign-in test expects it to be false.
        assertTrue(PreferencesManager.getInst().get("new_user_sign_up", false));
    }

    @Test
    public void eachErrorLandsOnItsPage() throws Exception {
        String name = uniqueName("err");
        // Registering the name first makes it taken, for the second check below.
        RestApiClient.signUp(name, PASSWORD, null, null, MsgxApplication.getAppId());
        start();
        assertEquals(activity.getString(R.string.error_login_pwd_empty), submit(0, "", PASSWORD, 0));
        // The server's keys shown through LangManager (stubs/server/lang.tsv).
        assertEquals("This login is taken, choose another one", submit(0, name, PASSWORD, 0));
        assertEquals("A login has 3 to 30 letters, digits, dots or underscores", submit(0, "a b", PASSWORD, 0));

        // An unused name lets page 0 pass, so that page 1's errors can be reached.
        String fresh = name + "y";
        submit(0, fresh, PASSWORD, 1);
        assertEquals("This email is not valid", submit(1, "no-at.example.com", "", 1));
        assertEquals("A phone number has 10 to 13 digits", submit(1, "", "12345", 1));
        // Back from page 1 returns the pager to page 0.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        // Taken between the two pages: the server's error takes the user back to page 1.
        submit(0, fresh, PASSWORD, 1);
        // The name is registered only after page 0 has accepted it.
        RestApiClient.signUp(fresh, PASSWORD, null, null, MsgxApplication.getAppId());
        // With empty email and phone the server still refuses the taken login, and the pager is
        // expected back on page 0 with the error shown there.
        submit(1, "", "", 0);
        assertEquals("This login is taken, choose another one",
                ((TextView) page(0).findViewById(R.id.error_view)).getText().toString());
    }
}
