/*
 * Collects an email and/or phone, sends a recovery request through RestApiClient.recover in a
 * ProgressTask and reports the outcome. After a successful request mRecoverDone flips,
 * invalidateView hides the inputs and relabels the button, and the next click finishes the
 * activity instead of sending again. Size changes of the detect layout, such as the keyboard
 * opening, trigger a delayed scroll that keeps the input block in view.
 */
package me.vallavel.activity;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import me.vallavel.R;
import me.vallavel.api.ApiException;
import me.vallavel.api.RestApiClient;
import me.vallavel.tasks.ProgressTask;
import me.vallavel.utils.EmailValidator;
import me.vallavel.utils.PhoneValidator;
import me.vallavel.widget.DetectSizeChangeLayout;

import org.json.JSONException;

public class RecoverActivity extends ToolbarActivity implements View.OnClickListener, DetectSizeChangeLayout.OnSizeChangedListener {

    private Button mDoneButton;
    private TextView mInfoView;
    private EditText mEmailInput;
    private EditText mPhoneInput;
    private View mPhoneLayout;
    private View mEmailLayout;
    /**
     * False until a recovery request succeeds; it decides whether the button sends or closes.
     */
    private boolean mRecoverDone;

    private View mInputLayout;
    private ScrollView mScrollView;

    /**
     * Aligns the bottom of mInputLayout with the bottom of the scroll viewport. With the layout
     * bottom at 1200 and a viewport 800 high, it scrolls to 400.
     */
    private Runnable scrollRunnable = new Runnable() {
        public void run() {
            // Scroll to the input location
            mScrollView.smoothScrollTo(0, mInputLayout.getBottom() - mScrollView.getHeight());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);
        setCenterTitle(R.string.recover_header);
        setDisplayHomeAsUpEnabled(true);

        mDoneButton = (Button) findViewById(R.id.btn_done);
        mInfoView = (TextView) findViewById(R.id.info_view);
        mPhoneInput = (EditText) findViewById(R.id.input_phone);
        mEmailInput = (EditText) findViewById(R.id.input_email);
        mPhoneLayout = findViewById(R.id.layout_phone);
        mEmailLayout = findViewById(R.id.layout_email);

        mDoneButton.setOnClickListener(this);
        mPhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mInputLayout = findViewById(R.id.input_layout);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        DetectSizeChangeLayout detectLayout = (DetectSizeChangeLayout) findViewById(R.id.detect_layout);
        detectLayout.setSizeChangeListener(this);
    }

    @Override
    public void onSizeChanged() {
        // Removing before posting debounces the scroll: several size changes within 100 ms produce
        // one scroll, once the changes stop.
        mScrollView.removeCallbacks(scrollRunnable);
        mScrollView.postDelayed(scrollRunnable, 100);
    }

    public void onClick(View v) {

        if (mRecoverDone) {
            finish();
            return;
        }

        new ProgressTask<Void, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                String email = mEmailInput.getText().toString();
                if (TextUtils.isEmpty(email) || EmailValidator.validate(email)) {
                    String phone = mPhoneInput.getText().toString();
                    if (TextUtils.isEmpty(phone) || PhoneValidator.isPhoneValid(phone)) {
                        if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone)) {
                            try {
                                // The result has three states: true on success, false for rejected
                                // input or an API or JSON error, and null on an IOException.
                                RestApiClient.recover(email, phone);
                                return true;
                            } catch (IOException e) {
                                // null signals a connection problem
                                return null;
                            } catch (JSONException | ApiException e) {
                                return false;
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // null is checked before unboxing, since result is a Boolean that can be null.
                if (result != null) {
                    if (result) {
                        mRecoverDone = true;
                        invalidateView();
                    } else {
                        Toast.makeText(RecoverActivity.this, R.string.error_recover, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RecoverActivity.this, R.string.error_check_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void invalidateView() {
        // Every property switches between the request state and the done state from the same flag.
        mDoneButton.setText(mRecoverDone ? R.string.sign_in_btn : R.string.recover_password_btn);
        mInfoView.setText(mRecoverDone ? R.string.recover_password_done : R.string.password_recovery);
        mEmailLayout.setVisibility(mRecoverDone ? View.GONE : View.VISIBLE);
        mPhoneLayout.setVisibility(mRecoverDone ? View.GONE : View.VISIBLE);
    }
}
