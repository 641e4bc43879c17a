/*
 * Shows and edits three notification settings kept in Settings: enabled, vibrate and sound.
 * Checkbox changes are written straight to Settings, and tapping a whole row forwards to its
 * checkbox through performClick, so the same listener runs. The sound row opens the system
 * ringtone picker when SoundUtils.hasAdaraRingtone is true and SoundUtils's own dialog otherwise.
 * Both sound paths end in updateView, which reloads every control from Settings.
 */
package me.vallavel.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import me.vallavel.R;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.Settings;
import me.vallavel.utils.SoundUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the ringtone picker, checked again in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private CheckBox mNotificationSwitch;
    private CheckBox mVibrateSwitch;
    private TextView mSoundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setCenterTitle(LangManager.getText(R.string.notif_title));
        setDisplayHomeAsUpEnabled(true);
        mNotificationSwitch = (CheckBox) findViewById(R.id.notifications_switch);
        mVibrateSwitch = (CheckBox) findViewById(R.id.vibrate_switch);
        mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setNotificationsEnabled(isChecked);
            }
        });
        mVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setVibrateEnabled(isChecked);
            }
        });
        mSoundView = (TextView) findViewById(R.id.sound_select);
        mSoundView.setOnClickListener(this);
        findViewById(R.id.notifications).setOnClickListener(this);
        findViewById(R.id.vibrate).setOnClickListener(this);
        findViewById(R.id.sound).setOnClickListener(this);
        // Listeners are attached first, so setChecked here may fire them; they only write the
        // value just read back to Settings.
        updateView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notifications:
                // performClick toggles the checkbox, which fires its change listener and saves the
                // new value.
                mNotificationSwitch.performClick();
                break;
            case R.id.vibrate:
                mVibrateSwitch.performClick();
                break;
            case R.id.sound:
            case R.id.sound_select:
                if (SoundUtils.hasAdaraRingtone(this)) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_tone));
                    // Passing the current sound lets the picker mark it as selected.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.getSound());
                    startActivityForResult(intent, REQUEST_RINGTONE);
                } else {
                    SoundUtils.showPickSoundDialog(this, new SoundUtils.OnSoundChangeListener() {
                        @Override
                        public void onSoundChange() {
                            updateView();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code and leaves the stored sound unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_RINGTONE) {
            // The picker returns a null URI when silence is chosen; that null is stored, and
            // updateView then shows no title.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Settings.setSound(uri);
            updateView();
        }
    }

    private void updateView() {
        mNotificationSwitch.setChecked(Settings.isNotificationsEnabled());
        mVibrateSwitch.setChecked(Settings.isVibrateEnabled());
        Uri soundUri = Settings.getSound();
        // With no sound stored, the label is cleared instead of looking up a title.
        mSoundView.setText(soundUri == null ? null : SoundUtils.getRingtoneTitle(this, soundUri));
    }
}
