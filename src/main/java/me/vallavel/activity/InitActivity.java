/*
 * Launch screen that decides where the user goes once the language is loaded: with a stored token
 * it opens the main screen or, from a push notification carrying a chat id, that chat; without a
 * token it reveals the sign-in and sign-up buttons. The progress view stays visible until that
 * decision. onResume starts the language load and onPause clears mActive, so a late callback does
 * nothing after the screen is paused. On creation a ringtone is also chosen when none is stored.
 */
package me.vallavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import me.vallavel.R;
import me.vallavel.model.UserController;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.Settings;
import me.vallavel.utils.SoundUtils;

public class InitActivity extends ToolbarActivity implements View.OnClickListener {
    private View mInputLayout;
    private View mProgressView;
    private Button mSignInButton;
    private Button mSignUpButton;
    /**
     * True between onResume and onPause; the language callback checks it before handling the
     * intent.
     */
    private boolean mActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        mProgressView = findViewById(R.id.progress_view);
        mInputLayout = findViewById(R.id.layout_input);
        mSignInButton = (Button) findViewById(R.id.btn_sign_in);
        mSignUpButton = (Button) findViewById(R.id.btn_sign_up);
        mSignInButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);

        mProgressView.setVisibility(View.VISIBLE);
        mInputLayout.setVisibility(View.INVISIBLE);
        initDefaultRingtoneIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
        // The load runs on every resume, so the intent is handled again each time the screen
        // returns.
        LangManager.getInstance().loadLanguage(false, new LangManager.LoadListener() {
            @Override
            public void onLanguageLoaded() {
                if (mActive) {
                    handleIntent(getIntent());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.btn_sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                break;
        }
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A "clear_user" extra drops the token and user first, which makes the check below show
        // the login buttons.
        boolean clearUser = extras != null && extras.getBoolean("clear_user", false);
        if (clearUser) {
            UserController.getInst().clearToken();
            UserController.getInst().clearUser();
        }

        if (!TextUtils.isEmpty(UserController.getInst().getToken())) {
            boolean fromPush = extras != null && extras.getBoolean("from_push", false);
            if (fromPush) {
                long chatId = extras.getLong("chat_id", -1);
                // A push without a chat id opens the main screen with all extras passed on.
                if (chatId == -1) {
                    MainActivity.start(this, extras);
                    // Zero animations make the switch from this screen immediate.
                    overridePendingTransition(0, 0);
                } else {
                    Intent chatIntent = new Intent(this, ChatActivity.class);
                    chatIntent.putExtra("chat_id", chatId);
                    // Adding the parent stack places the chat's declared parent activity beneath
                    // it, so Back leads there instead of leaving the app.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(chatIntent)
                            .startActivities();
                }
            } else {
                MainActivity.start(this);
                overridePendingTransition(0, 0);
            }
        } else {
            mProgressView.setVisibility(View.INVISIBLE);
            mInputLayout.setVisibility(View.VISIBLE);
            // Button labels come from LangManager, which is why this runs only after the language
            // has loaded.
            mSignInButton.setText(LangManager.getText(R.string.login_start_btn));
            mSignUpButton.setText(LangManager.getText(R.string.register_start_btn));
        }
    }

    private void initDefaultRingtoneIfNeeded() {
        // Runs only when no sound is stored; setSystemRingtone is used when hasAdaraRingtone
        // reports true, otherwise setDefaultRingtone.
        if (Settings.getSound() == null) {
            if (SoundUtils.hasAdaraRingtone(this)) {
                SoundUtils.setSystemRingtone(this);
            } else {
                SoundUtils.setDefaultRingtone();
            }
        }
    }
}
