/*
 * Robolectric tests open the profile screen for the companion user set up by CompanionTestCase.
 * The companion first updates its own description and avatar through the REST client using its own
 * token. The screen is then opened by username and polled with until(). A pushed update_avatar
 * action must make it load a new picture, a recreated screen must show the profile again, and an
 * unknown username must end in the check-connection toast.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;
import me.vallavel.utils.LangManager;

public class UserActivityTest extends CompanionTestCase {

    /**
     * The username extra picks the profile; setup() takes the activity through creation to a
     * resumed, visible state.
     */
    private ActivityController<UserActivity> open(String username) {
        return Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class).putExtra("username", username)).setup();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The companion's own app: its description and a new avatar, sent with its token. */
    private void otherUpdatesProfile(String description) throws Exception {
        // postProfileImage is given no token, so the companion's token is stored while its calls
        // run, and the signed-in user's token is put back at the end.
        String token = UserController.getInst().getToken();
        UserController.getInst().storeToken(otherToken);
        User user = RestApiClient.getUserInfo(other, otherToken);
        user.description = description;
        user.password = PASSWORD;
        RestApiClient.updateUserProfile(user);
        File file = new File(app.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 60 by 60 bitmap, written as JPEG at quality 90, serves as the new avatar
            // file.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        RestApiClient.postProfileImage(file.getPath());
        UserController.getInst().storeToken(token);
    }

    @Test
    public void showsTheUsersProfileAndReloadsTheAvatarWhenUpdated() throws Exception {
        otherUpdatesProfile("Likes tea");
        startService();
        ActivityController<UserActivity> controller = open(other);
        UserActivity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);
        ImageView avatar = (ImageView) activity.findViewById(R.id.profile_image_view);
        // The name and the picture both load asynchronously, so the wait covers both.
        until(() -> text(root, R.id.username_view).length() > 0 && avatar.getDrawable() != null);
        // The screen shows the name with a capital first letter, written here as B followed by the
        // rest of the name.
        assertEquals("B" + other.substring(1), text(root, R.id.username_view));
        String lastSeen = text(root, R.id.last_seen_view);
        // Expected: the localised last-seen label, a space, a date of two-digit, two-digit and
        // 20xx fields separated by slashes, then an hh:mm time.
        assertTrue(lastSeen, lastSeen.matches(
                LangManager.getText(R.string.last_seen_text) + " \\d\\d/\\d\\d/20\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());
        ListAdapter rows = ((android.widget.ListView) activity.findViewById(android.R.id.list)).getAdapter();
        // The description row comes first, then the registration row.
        assertEquals(2, rows.getCount());
        assertEquals("About", text(rows.getView(0, null, null), R.id.title_view));
        assertEquals("Likes tea", text(rows.getView(0, null, null), R.id.value_view));
        assertEquals("Registered", text(rows.getView(1, null, null), R.id.title_view));

        // Waits for the connection so that the action sent next goes through the connected
        // service.
        until(() -> service.get().getStatus() == MsgxService.STATUS_CONNECTED);
        // The old drawable is kept so that a reload can be detected by identity rather than by
        // content.
        Drawable old = avatar.getDrawable();
        otherUpdatesProfile("");
        send("action", "update_avatar");
        until(() -> avatar.getDrawable() != null && avatar.getDrawable() != old);

        // Turned, the screen shows the profile its kept loader fetches.
        View turned = controller.recreate().get().findViewById(android.R.id.content);
        // The recreated activity must show the name again with no further call from the test.
        until(() -> text(turned, R.id.username_view).length() > 0);
    }

    @Test
    public void failedLoadShowsCheckConnection() throws Exception {
        // No account has this name, so the profile load fails and a toast reports it.
        UserActivity activity = open(uniqueName("nobody")).get();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_check_connection), ShadowToast.getTextOfLatestToast());
    }
}
