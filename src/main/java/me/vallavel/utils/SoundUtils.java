/*
 * Lists notification sounds, lets the user pick one in a dialog and plays the chosen sound. The
 * sounds are the system notification ringtones plus, when none is titled Adara, the bundled
 * Adara.ogg asset. The asset is stored in Settings as its bare file name, and comparing a URI's
 * string with CUSTOM_SOUND_FILE tells it apart from a system ringtone. init builds the shared list
 * and the Adara fields; hasAdaraRingtone, setSystemRingtone and showPickSoundDialog then use them.
 */
package me.vallavel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.vallavel.R;
import me.vallavel.app.MsgxApplication;

public class SoundUtils {

    public static final String CUSTOM_SOUND_NAME = "Adara";
    public static final String CUSTOM_SOUND_FILE = CUSTOM_SOUND_NAME + ".ogg";

    /**
     * Set by init once a system ringtone titled Adara is found, and never reset.
     */
    private static boolean hasAdaraRingtone = false;
    /**
     * URI of that system ringtone, filled by init, which lets setSystemRingtone skip its own scan.
     */
    private static Uri mSystemAdaraRingtone;
    /**
     * Filled by init; an empty list makes showPickSoundDialog rebuild it.
     */
    private static List<SoundItem> mSoundItems = new ArrayList<>();

    private SoundUtils() {}

    /**
     * For the bundled file, the title is the name before the first dot, so Adara.ogg gives Adara.
     * For other URIs it is the system ringtone title, or null if RingtoneManager cannot resolve
     * the URI.
     */
    public static String getRingtoneTitle(Context context, @NonNull Uri uri) {
        if (CUSTOM_SOUND_FILE.equals(uri.toString())) {
            String result = uri.toString();

            int dot = result.indexOf('.');
            return dot != -1 ? result.substring(0, dot) : result;
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            return ringtone != null ? ringtone.getTitle(context) : null;
        }
    }

    /**
     * A null URI plays nothing. MediaPlayer reads the bundled file from assets; any other URI
     * plays as a Ringtone, and one RingtoneManager cannot resolve is skipped.
     */
    public static void play(Application application, @Nullable Uri soundUri) {
        if (soundUri != null) {
            if (CUSTOM_SOUND_FILE.equals(soundUri.toString())) {
                playOnMediaPlayer(application.getApplicationContext(), soundUri.toString());
            } else {
                Ringtone r = RingtoneManager.getRingtone(application, soundUri);
                if (r != null) {
                    r.play();
                }
            }
        }
    }

    /**
     * Scans on each call until a system Adara is found, since only a true flag is kept. Each scan
     * also replaces the dialog's sound list.
     */
    public static boolean hasAdaraRingtone(Activity context) {
        if (!hasAdaraRingtone) {
            init(context);
        }

        return hasAdaraRingtone;
    }

    /**
     * Stores the system Adara ringtone as the chosen sound. Without the URI kept by init, it scans
     * the notification ringtones itself and takes the first title matching Adara in any case. With
     * no match, the setting stays as it was. This scan does not update the kept flag or URI.
     */
    public static void setSystemRingtone(Activity context) {
        if (mSystemAdaraRingtone == null) {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();

            while (cursor.moveToNext()) {
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());

                if (title.equalsIgnoreCase(CUSTOM_SOUND_NAME)) {
                    Settings.setSound(uri);
                    break;
                }
            }
        } else {
            Settings.setSound(mSystemAdaraRingtone);
        }
    }

    public static void setDefaultRingtone() {
        // The stored value is the asset name, which play and the picker dialog treat as the
        // bundled sound.
        Settings.setSound(Uri.parse(CUSTOM_SOUND_FILE));
    }


    /**
     * The checked row is the item whose URI string equals the stored sound, or none. Tapping a row
     * previews it and records its index. OK saves that row and notifies the listener only if a row
     * was tapped, so OK on the untouched preselection changes nothing. Cancel discards the choice.
     */
    public static void showPickSoundDialog(final Activity context,
            @NonNull final OnSoundChangeListener onSoundChangeListener) {
        if (mSoundItems == null || mSoundItems.size() == 0) {
            init(context);
        }

        Uri currSound =  Settings.getSound();
        final CheckedChangeAdapter adapter = new CheckedChangeAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_tone);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adapter.which != CheckedChangeAdapter.DEFAULT) {
                    SoundItem soundItem = mSoundItems.get(adapter.which);

                    Settings.setSound(soundItem.uri);

                    if (onSoundChangeListener != null) {
                        onSoundChangeListener.onSoundChange();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        String currSoundUri = currSound != null ? currSound.toString() : null;
        // -1 is also what setSingleChoiceItems takes to mean no checked row.
        int which = CheckedChangeAdapter.DEFAULT;
        String[] names = new String[mSoundItems.size()];

        for(int i=0; i<mSoundItems.size(); i++) {
            SoundItem soundItem = mSoundItems.get(i);

            names[i] = soundItem.title;
            if (!TextUtils.isEmpty(currSoundUri)) {
                String uri = soundItem.uri.toString();
                if (currSoundUri.equals(uri)) {
                    which = i;
                }
            }
        }
        builder.setSingleChoiceItems(names, which, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                adapter.which = which;
                SoundItem soundItem = mSoundItems.get(which);
                if (soundItem.isSystemRingtone()) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            MsgxApplication.getInstance(), soundItem.uri);

                    if (ringtone != null) {
                        ringtone.play();
                    }
                } else {
                    playOnMediaPlayer(context, CUSTOM_SOUND_FILE);
                }

            }
        });
        builder.create().show();
    }

    /**
     * Lists every notification ringtone in cursor order. When none is titled Adara, the bundled
     * file is put first under that name. The new list replaces the old one only at the end.
     */
    private static void init(@NonNull Activity context) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        List<SoundItem> soundItems = new ArrayList<>();
        Cursor cursor = ringtoneManager.getCursor();


        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());


            soundItems.add(new SoundItem(title, uri));

            if (title.equalsIgnoreCase(CUSTOM_SOUND_NAME)) {
                hasAdaraRingtone = true;
                mSystemAdaraRingtone = uri;
            }
        }

        if (!hasAdaraRingtone) {
            Uri uri = Uri.parse(CUSTOM_SOUND_FILE);

            soundItems.add(0, new SoundItem(CUSTOM_SOUND_NAME, uri));
        }
        mSoundItems = soundItems;
    }

    /**
     * Each call uses a new player, so sounds started in quick succession overlap. The asset
     * descriptor is closed as soon as setDataSource returns, which MediaPlayer allows. prepare
     * runs synchronously on the caller's thread.
     */
    private static void playOnMediaPlayer(Context context, @NonNull String fileName) {
        MediaPlayer mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            AssetFileDescriptor descriptor = context.getAssets().openFd(fileName);
            try {
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                descriptor.close();
            }
            // The player is released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            // A missing asset or a playback error is logged, the player released and the sound
            // skipped.
            L.e(e);
            mp.release();
        }
    }

    /**
     * Holds the tapped row index, so the final local can be updated from the item listener and
     * read by the OK listener. It stays DEFAULT until a row is tapped.
     */
    private static class CheckedChangeAdapter {
        static final int DEFAULT = -1;
        int which = DEFAULT;
    }

    private static class SoundItem {

        final String title;
        final Uri uri;

        public SoundItem(String title, Uri uri) {
            this.title = title;
            this.uri = uri;
        }

        /**
         * Any URI other than the bundled file name counts as a system ringtone and is previewed
         * through RingtoneManager.
         */
        public boolean isSystemRingtone() {
            return !CUSTOM_SOUND_FILE.equals(uri.toString());
        }
    }

    public interface OnSoundChangeListener {
        void onSoundChange();
    }
}
