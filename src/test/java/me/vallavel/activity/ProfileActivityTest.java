/*
 * Exercises the profile screen end to end against the server. Each test signs up a fresh user with
 * an email and phone, starts the messaging service and opens the screen. Field edits are committed
 * through the editor's Done action or Back, then checked in the local user and preferences and by
 * re-reading the profile from the server inside idleUntil. Further tests cover the description
 * editor toggle, the camera, crop and upload chain driven through onActivityResult, and connection
 * status and logout via service intents. The settings and document links are checked last.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;

public class ProfileActivityTest extends AppTestCase {

    /** Signs up with an email and a phone and signs in, then opens the profile bound to the service. */
    private ProfileActivity startProfile(String name) throws Exception {
        // The phone is stored bare; the screen shows it formatted as (415) 555-2671.
        RestApiClient.signUp(name, PASSWORD, "a@b.com", "4155552671", MsgxApplication.getAppId());
        RestApiClient.signIn(name, PASSWORD, MsgxApplication.getAppId());
        startService();
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the profile from the server on each call, so idleUntil loops see changes as soon as
     * they are saved.
     */
    private static User server() throws Exception {
        return RestApiClient.getUserProfile(UserController.getInst().getToken());
    }

    private static void commit(Activity a, int id, String value) {
        EditText input = (EditText) a.findViewById(id);
        input.setText(value);
        // Sending Done straight to the field takes the same path the screen uses to validate and
        // save the value.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static Intent serviceIntent(int action) {
        // Returns the first recorded service start whose action extra matches, or null when there
        // is none.
        for (Intent intent : shadowOf(MsgxApplication.getInstance()).getAllStartedServices()) {
            if (intent.getIntExtra("action", 0) == action) return intent;
        }
        return null;
    }

    @Test
    public void profileShowsUserAndSavesEditedEmail() throws Exception {
        String name = uniqueName("prof");
        ProfileActivity a = startProfile(name);

        // The user name is shown with its first letter capitalised, and the password field holds
        // the sign-up password.
        assertEquals(Character.toUpperCase(name.charAt(0)) + name.substring(1), text(a, R.id.username_view));
        assertEquals(name, text(a, R.id.login_value));
        assertEquals(PASSWORD, text(a, R.id.password_input));
        assertEquals("a@b.com", text(a, R.id.email_input));
        assertEquals("(415) 555-2671", text(a, R.id.phone_input));

        commit(a, R.id.email_input, "new@mail.org");
        idleUntil(() -> "new@mail.org".equals(server().email));
        // The saved email also reaches the user string kept in preferences.
        assertTrue(PreferencesManager.getInst().get("user", "").contains("new@mail.org"));
    }

    @Test
    public void badValuesAreRefusedGoodOnesSavedEmptyContactsCleared() throws Exception {
        ProfileActivity a = startProfile(uniqueName("val"));
        // Pairs each field with the error toast it should raise: an empty password, an email
        // without a dot in its domain, and a five-digit phone.
        int[][] refused = {{R.id.password_input, R.string.error_invalid_password},
                {R.id.email_input, R.string.error_invalid_email}, {R.id.phone_input, R.string.error_invalid_phone}};
        String[] bad = {"", "a@b", "12345"};
        for (int i = 0; i < 3; i++) {
            commit(a, refused[i][0], bad[i]);
            assertEquals(a.getString(refused[i][1]), ShadowToast.getTextOfLatestToast());
        }
        // After a second of idling nothing has changed: locally and on the server, password, email
        // and phone still hold the sign-up values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        User user = UserController.getInst().getUser();
        assertEquals(PASSWORD + "a@b.com4155552671", user.password + user.email + user.phone);
        assertEquals("a@b.com4155552671", server().email + server().phone);

        // A good phone is accepted as the field shows it, formatted.
        commit(a, R.id.phone_input, "");
        commit(a, R.id.phone_input, "2025550123");
        // The field shows the accepted number formatted, and the server stores that same formatted
        // text.
        assertEquals("(202) 555-0123", text(a, R.id.phone_input));
        idleUntil(() -> "(202) 555-0123".equals(server().phone));
        // The new password is checked later, when email and phone are empty and it is all the
        // concatenation holds.
        commit(a, R.id.password_input, "newsecret");

        commit(a, R.id.email_input, "");
        idleUntil(() -> server().email.isEmpty());
        // Back in a field commits it like Done.
        EditText phone = (EditText) a.findViewById(R.id.phone_input);
        phone.setText("");
        phone.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> server().phone.isEmpty());
        // The user object read earlier now holds newsecret with an empty email and phone.
        assertEquals("newsecret", user.password + user.email + user.phone);
        // Signing in with the new password confirms that the server took it.
        RestApiClient.signIn(user.username, "newsecret", MsgxApplication.getAppId());
    }

    @Test
    public void descriptionRowOpensEditorAndCommitCloses() throws Exception {
        ProfileActivity a = startProfile(uniqueName("desc"));
        View input = a.findViewById(R.id.description_input), label = a.findViewById(R.id.description_value);
        // Tapping the row swaps the description label for its input.
        a.findViewById(R.id.description_layout).performClick();
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, label.getVisibility());

        commit(a, R.id.description_input, "Hello there");
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("Hello there", text(a, R.id.description_value));
        idleUntil(() -> "Hello there".equals(server().description));

        // Tapping the row again while editing closes the editor without saving, and the input
        // reverts to the saved text.
        a.findViewById(R.id.description_layout).performClick();
        ((EditText) input).setText("unsaved");
        a.findViewById(R.id.description_layout).performClick();
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("Hello there", text(a, R.id.description_input));
    }

    @Test
    public void cameraPicksCropsAndUploadsAvatar() throws Exception {
        String name = uniqueName("ava");
        ProfileActivity a = startProfile(name);
        a.findViewById(R.id.btn_camera).performClick();
        // The camera button asks for a picture with request code 0; a picked file then leads to a
        // square crop request (request code 1) of 200 by 200.
        assertEquals(0, shadowOf(a).getNextStartedActivityForResult().requestCode);

        File picked = new File(a.getCacheDir(), "picked.jpg");
        writeImage(picked, 600);
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("1 1 200 200", crop.getIntExtra("aspectX", 0) + " " + crop.getIntExtra("aspectY", 0) + " "
                + crop.getIntExtra("outputX", 0) + " " + crop.getIntExtra("outputY", 0));

        // Robolectric runs no crop activity, so the test writes the 200-pixel result to the output
        // path the screen asked for.
        writeImage(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200);
        a.onActivityResult(1, Activity.RESULT_OK, null);
        // Handling request 1 starts an UPDATE_AVATAR service intent, and the avatar URL for the
        // user then answers 200.
        idleUntil(() -> serviceIntent(MsgxService.ACTION.UPDATE_AVATAR) != null);
        HttpURLConnection avatar = (HttpURLConnection) new URL(User.getAvatarUrl(name)).openConnection();
        assertEquals(200, avatar.getResponseCode());
    }

    private static void writeImage(File file, int size) throws Exception {
        // Creates any missing folders on the path, then writes a blank square bitmap of the given
        // size as a JPEG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void statusFollowsServiceAndLogoutDisconnectsAndClearsUser() throws Exception {
        ProfileActivity a = startProfile(uniqueName("out"));
        idleUntil(() -> text(a, R.id.status_view).equals(a.getString(R.string.status_connected)));
        // A view message carrying STATUS_CONNECTING changes the status text once the main looper
        // has run.
        Presenter.getInst().sendViewMessage(9, MsgxService.STATUS_CONNECTING, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.status_connecting), text(a, R.id.status_view));

        a.findViewById(R.id.btn_logout).performClick();
        // Robolectric records a started service without running it, so the test hands the
        // DISCONNECT intent to the service itself.
        service.withIntent(serviceIntent(MsgxService.ACTION.DISCONNECT)).startCommand(0, 1);
        idleUntil(() -> text(a, R.id.status_view).equals(a.getString(R.string.status_not_connected)));

        // After logout the next started screen is rebuilt from its intent, and once it shows its
        // input the user and token are both cleared.
        Intent restart = shadowOf(a).getNextStartedActivity();
        InitActivity init = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        idleUntil(() -> init.findViewById(R.id.layout_input).getVisibility() == View.VISIBLE);
        assertNull(UserController.getInst().getUser());
        assertNull(UserController.getInst().getToken());
    }

    @Test
    public void documentsShowServerPageOrToastAndSettingsOpens() throws Exception {
        ProfileActivity a = startProfile(uniqueName("doc"));
        a.findViewById(R.id.btn_notifications_and_sounds).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The terms link starts a WebViewActivity whose page, fetched from the server, is loaded
        // as data containing "Terms".
        a.findViewById(R.id.btn_terms_of_service).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, terms).setup();
        WebView view = (WebView) controller.get().findViewById(R.id.web_view);
        idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Terms"));
        assertEquals(a.getString(R.string.profile_terms_of_service), text(controller.get(), R.id.toolbar_title));
        // Turned, the screen shows the page its kept loader fetched.
        WebView turned = (WebView) controller.recreate().get().findViewById(R.id.web_view);
        idleUntil(() -> shadowOf(turned).getLastLoadDataWithBaseURL() != null);

        // The same intent with a URL the server lacks hides the web view and shows the connection
        // error toast.
        terms.putExtra("url", RestApiClient.URL_TERMS + "missing/");
        WebViewActivity failed = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        idleUntil(() -> failed.findViewById(R.id.web_view).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.error_check_connection), ShadowToast.getTextOfLatestToast());
    }
}
