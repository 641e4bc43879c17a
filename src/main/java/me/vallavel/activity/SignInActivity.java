/*
 * Signs the user in with a login and password, with the login field prefilled from the
 * "last_login" preference. The sign-in button runs a ProgressTask that calls RestApiClient.signIn
 * on a worker thread. On failure it updates the error UI on the UI thread and returns false; on
 * success MainActivity starts and the preferences record the login and a false "new_user_sign_up".
 * Tapping the error text or the recover button opens RecoverActivity. When the layout reports a
 * size change, the screen scrolls so the bottom of the input block is visible.
 */
package me.vallavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.PreferencesManager;

import java.io.IOException;

import me.vallavel.R;
import me.vallavel.api.ApiException;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.tasks.ProgressTask;
import me.vallavel.utils.L;
import me.vallavel.utils.Utils;
import me.vallavel.widget.DetectSizeChangeLayout;

import org.json.JSONException;

public class SignInActivity extends ToolbarActivity implements View.OnClickListener, DetectSizeChangeLayout.OnSizeChangedListener {
    private EditText mLoginInput;
    private EditText mPasswordInput;
    private TextView mErrorView;
    private View mInputLayout;
    private ScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setDisplayHomeAsUpEnabled(true);
        setCenterTitle(R.string.login_header);
        mLoginInput = ((EditText) findViewById(R.id.input_login));
        mPasswordInput = ((EditText) findViewById(R.id.input_password));
        mErrorView = ((TextView) findViewById(R.id.error_view));
        mErrorView.setOnClickListener(this);
        mInputLayout = findViewById(R.id.input_layout);
        mScrollView = ((ScrollView) findViewById(R.id.scroll_view));
        ((DetectSizeChangeLayout) findViewById(R.id.detect_layout)).setSizeChangeListener(this);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_recover).setOnClickListener(this);
        mLoginInput.setText(PreferencesManager.getInst().get("last_login", null));
        // Puts the cursor after the prefilled login so typing continues from its end.
        mLoginInput.setSelection(mLoginInput.getText().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                final String login = mLoginInput.getText().toString();
                final String password = mPasswordInput.getText().toString();
                // Both fields must be non-empty; they are not trimmed, so a login of only spaces
                // passes this check.
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    Utils.hideKeyboard(mPasswordInput);
                    new ProgressTask<Void, Void, Boolean>(this) {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            Boolean success;
                            try {
                                // Sign-in counts as successful whenever the API returns a non-null
                                // result.
                                success = RestApiClient.signIn(login, password, MsgxApplication.getAppId()) != null;
                            } catch (final ApiException | IOException | JSONException e) {
                                L.e(e);
                                // Views can't be touched from the worker thread, so error display
                                // is posted through the application's runOnUiThread.
                                MsgxApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mErrorView.setVisibility(View.VISIBLE);
                                        // An IOException shows the connection message in the error
                                        // view. An ApiException toasts the server message and
                                        // shows the forgot-password text, which opens
                                        // RecoverActivity when tapped. A JSONException shows only
                                        // that text.
                                        if (e instanceof IOException) {
                                            mErrorView.setText(R.string.error_check_connection);
                                        } else {
                                            if (e instanceof ApiException) {
                                                String error = ((ApiException) e).getError().getMessage();
                                                Toast.makeText(SignInActivity.this, error, Toast.LENGTH_SHORT).show();
                                            }
                                            mErrorView.setText(R.string.forgot_pass_text);
                                        }
                                    }
                                });
                                success = false;
                            }
                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // On failure nothing happens here, so the user stays on this screen
                            // with the error shown. This activity is not finished after
                            // MainActivity starts.
                            if (result) {
                                MainActivity.start(SignInActivity.this);
                                PreferencesManager.getInst().put("last_login", login);
                                PreferencesManager.getInst().put("new_user_sign_up", false);
                            }
                        }

                    }.execute();
                } else {
                    Toast.makeText(this, getString(R.string.error_login_pwd_empty), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.error_view:
            case R.id.btn_recover:
                startActivity(new Intent(this, RecoverActivity.class));
                break;
        }
    }
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The scroll target brings the bottom of the input block to the bottom of the visible
            // area. For example, an input bottom at 900 in a 600-pixel-high scroll view scrolls to
            // y 300.
            mScrollView.smoothScrollTo(0, mInputLayout.getBottom() - mScrollView.getHeight());
        }
    };
    @Override
    public void onSizeChanged() {
        // Removing the pending scroll before posting a new one means a burst of size changes
        // within 100 ms ends in a single scroll.
        mScrollView.removeCallbacks(scrollRunnable);
        mScrollView.postDelayed(scrollRunnable, 100);
    }
}
