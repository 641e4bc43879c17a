/*
 * Tests the notification settings screen. Media is registered for the media authority, so system
 * sound lists come from titles each test sets. Before each test, SoundUtils' static sound list is
 * reset through reflection, and every media player created is recorded so playing() can count
 * those given a sound. start sets the titles, signs in a new user, starts the service and opens
 * the screen. The tests cover the two switches, picking a sound in the app's dialog, the dialog's
 * preselection and cancel handling, and the hand-off to the system picker when a system sound
 * titled Adara exists.
 */
package me.vallavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.vallavel.AppTestCase;
import me.vallavel.R;
import me.vallavel.utils.Settings;
import me.vallavel.utils.SoundUtils;

public class SettingsActivityTest extends AppTestCase {

    /** The system's notification sounds (the media store), titles given by the test. */
    public static class Media extends ContentProvider {
        /**
         * Title at index i is served with id i + 1.
         */
        static String[] titles = {};

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "title_key", "uri"});
            for (int i = 0; i < titles.length; i++) {
                // Rows are returned only for internal URIs whose last segment is "media" (all
                // titles) or that id, so ".../media/2" yields just the second title.
                if (uri.getPath().contains("internal") && uri.getLastPathSegment().matches("media|" + (i + 1)))
                    c.addRow(new Object[]{i + 1, titles[i], titles[i], "content://media/internal/audio/media"});
            }
            return c;
        }

        /**
         * The remaining operations are unused and return empty answers.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Filled by the create listener; each test instance starts with a new list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Players handed a sound to play. */
    private int playing() {
        int n = 0;
        for (ShadowMediaPlayer p : players) if (p.getDataSource() != null) n++;
        return n;
    }

    @Before
    public void resetSoundList() throws Exception {
        set(SoundUtils.class, "hasAdaraRingtone", false);
        set(SoundUtils.class, "mSoundItems", new ArrayList<>());
        // The provider is registered afresh before each test so it serves that test's titles.
        Robolectric.setupContentProvider(Media.class, "media");
        // Each media source reports a 500 ms duration so a player can be given it and prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Sets a static field, private or not, by name; null is the target because the field is
     * static.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private SettingsActivity start(String... systemSounds) throws Exception {
        Media.titles = systemSounds;
        signUpAndSignIn(uniqueName("set"));
        startService();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void switchesKeepSettingsAndSoundIsPickedFromAppList() throws Exception {
        SettingsActivity a = start("Chime");
        CheckBox notifications = (CheckBox) a.findViewById(R.id.notifications_switch);
        CheckBox vibrate = (CheckBox) a.findViewById(R.id.vibrate_switch);
        assertTrue(notifications.isChecked());
        // By default notifications are on and vibrate is off, and tapping each row toggles its
        // switch and the stored setting.
        assertFalse(vibrate.isChecked());

        a.findViewById(R.id.notifications).performClick();
        a.findViewById(R.id.vibrate).performClick();
        assertFalse(Settings.isNotificationsEnabled() || notifications.isChecked());
        assertTrue(Settings.isVibrateEnabled());

        a.findViewById(R.id.sound).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The dialog lists the app's bundled Adara first, then the system's Chime.
        assertEquals("Adara Chime", list.getAdapter().getItem(0) + " " + list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Tapping an item previews it, so exactly one player has been given a sound.
        assertEquals(1, playing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stores the chosen system sound's URI with its id and shows its title.
        assertEquals("content://media/internal/audio/media/1", "" + Settings.getSound());
        assertEquals("Chime", ((TextView) a.findViewById(R.id.sound_select)).getText().toString());
    }

    @Test
    public void dialogPreselectsCurrentPlaysBundledSoundAndKeepsSoundOnCancelOrUntappedOk() throws Exception {
        SettingsActivity a = start("Chime");
        // The current sound becomes the bundled custom file, which the dialog preselects at
        // position 0.
        SoundUtils.setDefaultRingtone();
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            a.findViewById(R.id.sound_select).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(0, dialog.getListView().getCheckedItemPosition());
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                // The first pass previews items and then cancels; the second presses OK without
                // tapping. Both must leave CUSTOM_SOUND_FILE as the sound.
                dialog.getListView().performItemClick(null, 0, 0);
                assertEquals(1, playing());
                dialog.getListView().performItemClick(null, 1, 1);
            }
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SoundUtils.CUSTOM_SOUND_FILE, "" + Settings.getSound());
        }
    }

    @Test
    public void systemAdaraRingtoneOpensSystemPicker() throws Exception {
        SettingsActivity a = start("Adara", "Bell");
        a.findViewById(R.id.sound).performClick();
        // With a system sound titled Adara, tapping sound starts the system ringtone picker for
        // notification sounds instead of the app's dialog.
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));

        Uri bell = Uri.parse("content://media/internal/audio/media/2");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        // The picked URI is stored as is, and its title "Bell" is looked up through the provider
        // by id 2.
        assertEquals(bell, Settings.getSound());
        assertEquals("Bell", ((TextView) a.findViewById(R.id.sound_select)).getText().toString());
    }
}
