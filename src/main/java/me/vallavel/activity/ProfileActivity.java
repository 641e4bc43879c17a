/*
 * Shows the signed-in user's profile and lets each editable field (password, email, phone,
 * description) be committed one at a time. A field is committed from the keyboard's done action or
 * from the input's back handler: the value is written into the shared user object from
 * UserController and an UpdateUserTask is started. The avatar is replaced through ImagePicker,
 * uploaded in a ProgressTask and then reloaded past the cache. Connection status is read once when
 * the messaging service binds and is then updated from USER_STATUS_CHANGED messages.
 */
package me.vallavel.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevia.asyncmvp.core.Presenter;

import me.vallavel.Config;
import me.vallavel.R;
import me.vallavel.api.DataFacade;
import me.vallavel.api.RestApiClient;
import me.vallavel.imageloader.ImageRequest;
import me.vallavel.model.ImagePath;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.msgx.MsgxService;
import me.vallavel.msgx.MsgxServiceHelper;
import me.vallavel.tasks.ProgressTask;
import me.vallavel.tasks.UpdateUserTask;
import me.vallavel.utils.Const;
import me.vallavel.utils.EmailValidator;
import me.vallavel.utils.ImagePicker;
import me.vallavel.utils.PhoneValidator;
import me.vallavel.utils.StringUtils;
import me.vallavel.utils.Utils;
import me.vallavel.widget.IMEActionDoneListener;
import me.vallavel.widget.MaskImageView;
import me.vallavel.widget.ProfileValueInput;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    private MaskImageView mAvatarView;
    private ImagePicker mImagePicker;
    private ProfileValueInput mPasswordInput;
    private ProfileValueInput mEmailInput;
    private ProfileValueInput mPhoneInput;
    /**
     * The description has two views, only one visible at a time: the read-only mDescriptionView
     * and this editable input, swapped by expandDescription and collapseDescription.
     */
    private ProfileValueInput mDescriptionInput;
    private TextView mDescriptionView;
    private TextView mStatusView;

    /**
     * Back on any profile input runs the same commit path as the done action, so leaving a field
     * with back saves or rejects its value rather than dropping it.
     */
    private ProfileValueInput.OnBackClickListener mInputBackClickListener = new ProfileValueInput.OnBackClickListener() {
        public void onBackClicked(EditText view) {
            mActionDoneListener.onActionDone(view);
        }
    };

    /**
     * Dispatches on the view id to commit one field. Each branch changes the in-memory user before
     * starting UpdateUserTask. A rejected value leaves the user unchanged and keeps focus and
     * keyboard on the field.
     */
    private IMEActionDoneListener mActionDoneListener = new IMEActionDoneListener() {
        public void onActionDone(View v) {
            User user = UserController.getInst().getUser();
            switch (v.getId()) {
                case R.id.password_input: {
                    String password = mPasswordInput.getText().toString();
                    // An empty password is refused with a toast, unlike email and phone below,
                    // which accept empty text.
                    if (!TextUtils.isEmpty(password)) {
                        user.password = password;
                        new UpdateUserTask().execute();
                        Utils.hideKeyboard(mPasswordInput);
                        mPasswordInput.clearFocus();
                    } else {
                        Toast.makeText(ProfileActivity.this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.email_input: {
                    String email = mEmailInput.getText().toString();

                    // Empty email is accepted and stored, which clears the address; only a
                    // non-empty value must pass EmailValidator. For example "" is saved, while a
                    // non-empty string the validator rejects breaks out before the user is
                    // touched.
                    if (!TextUtils.isEmpty(email) && !EmailValidator.validate(email)) {
                        Toast.makeText(ProfileActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    user.email = email;
                    new UpdateUserTask().execute();
                    Utils.hideKeyboard(mEmailInput);
                    mEmailInput.clearFocus();
                    break;
                }
                case R.id.phone_input: {
                    String phone = mPhoneInput.getText().toString();

                    // Same rule as email: an empty phone clears the number, and a non-empty one
                    // must pass PhoneValidator.
                    if (!TextUtils.isEmpty(phone) && !PhoneValidator.isPhoneValid(phone)) {
                        Toast.makeText(ProfileActivity.this, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    user.phone = phone;
                    new UpdateUserTask().execute();
                    Utils.hideKeyboard(mPhoneInput);
                    mPhoneInput.clearFocus();
                    break;
                }
                case R.id.description_input: {
                    // The description is saved without any check, then collapsed so the read-only
                    // view shows the new text.
                    user.description = mDescriptionInput.getText().toString();
                    new UpdateUserTask().execute();
                    collapseDescription();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unsubscribe in onDestroy, so the subscription lasts exactly as long as
        // the activity.
        Presenter.getInst().subscribe(this);
        setContentView(R.layout.activity_profile);
        setDisplayHomeAsUpEnabled(true);
        setCenterTitle(R.string.profile_title);

        User user = UserController.getInst().getUser();
        TextView usernameView = (TextView) findViewById(R.id.username_view);
        TextView loginView = (TextView) findViewById(R.id.login_value);
        mAvatarView = (MaskImageView) findViewById(R.id.profile_image_view);
        mPasswordInput = (ProfileValueInput) findViewById(R.id.password_input);
        mEmailInput = (ProfileValueInput) findViewById(R.id.email_input);
        mPhoneInput = (ProfileValueInput) findViewById(R.id.phone_input);
        mDescriptionInput = (ProfileValueInput) findViewById(R.id.description_input);
        mDescriptionView = (TextView) findViewById(R.id.description_value);
        mStatusView = (TextView) findViewById(R.id.status_view);

        // Formats digits as they are typed; what gets committed is the field's text as it stands,
        // formatting included.
        mPhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The header shows a capitalized username while the login row shows it as stored.
        usernameView.setText(StringUtils.capitalize(user.username));
        loginView.setText(user.username);
        mPasswordInput.setText(user.password);
        mEmailInput.setText(user.email);
        mPhoneInput.setText(user.phone);
        invalidateDescriptionText();
        // The avatar URL is derived from the username alone, so a new upload keeps the same URL.
        mAvatarView.setUrl(User.getAvatarUrl(user.username), R.drawable.ic_stub_avatar);

        findViewById(R.id.description_layout).setOnClickListener(this);
        findViewById(R.id.btn_privacy_policy).setOnClickListener(this);
        findViewById(R.id.btn_terms_of_service).setOnClickListener(this);
        findViewById(R.id.btn_notifications_and_sounds).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);

        mPasswordInput.setOnBackClickListener(mInputBackClickListener);
        mEmailInput.setOnBackClickListener(mInputBackClickListener);
        mPhoneInput.setOnBackClickListener(mInputBackClickListener);
        mDescriptionInput.setOnBackClickListener(mInputBackClickListener);

        mPasswordInput.setOnEditorActionListener(mActionDoneListener);
        mEmailInput.setOnEditorActionListener(mActionDoneListener);
        mPhoneInput.setOnEditorActionListener(mActionDoneListener);
        mDescriptionInput.setOnEditorActionListener(mActionDoneListener);

        mImagePicker = new ImagePicker(this);
        // On a picked image the upload runs in a ProgressTask; a null ImagePath from
        // DataFacade.updateAvatar leaves the shown avatar as it was.
        mImagePicker.setImagePickListener(new ImagePicker.OnImagePickListener() {
            public void onImagePick(Uri uri) {
                new ProgressTask<Void, Void, ImagePath>(ProfileActivity.this) {
                    @Override
                    protected ImagePath doInBackground(Void... params) {
                        return DataFacade.updateAvatar(uri);
                    }

                    @Override
                    protected void onPostExecute(ImagePath imagePath) {
                        super.onPostExecute(imagePath);
                        if (imagePath != null) {
                            // MsgxServiceHelper.updateAvatar is called only after a successful
                            // upload.
                            MsgxServiceHelper.updateAvatar();
                            User user = UserController.getInst().getUser();
                            // The URL is the same as before the upload, so ignoreCache(true) is
                            // what makes the new picture load instead of the cached one.
                            mAvatarView.setUrl(new ImageRequest(User.getAvatarUrl(user.username))
                                    .clearView(false)
                                    .ignoreCache(true)
                                    .defaultImage(R.drawable.ic_stub_avatar)
                            );
                        }
                    }
                }.execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Casts the binder to MsgxService.MsgxBinder, so this expects to be bound to MsgxService.
        // The current status is read once here, and later changes arrive through handleMessage.
        super.onServiceConnected(name, binder);
        MsgxService service = ((MsgxService.MsgxBinder) binder).getService();
        updateStatus(service.getStatus());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Const.BROADCAST.USER_STATUS_CHANGED: // connection status changed
                // The new status value travels in arg1.
                updateStatus(msg.arg1);
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
        // specifies.
        return false;
    }

    /**
     * Connecting and connected are shown as such. Every other value, including negatives, shows
     * not connected.
     */
    private void updateStatus(int status) {
        switch (status) {
            case MsgxService.STATUS_CONNECTING:
                mStatusView.setText(R.string.status_connecting);
                break;
            case MsgxService.STATUS_CONNECTED:
                mStatusView.setText(R.string.status_connected);
                break;
            default:
                mStatusView.setText(R.string.status_not_connected);
                break;
        }
    }

    /**
     * Swaps to the editable field, puts the caret after the last character and opens the keyboard.
     */
    private void expandDescription() {
        mDescriptionInput.setVisibility(View.VISIBLE);
        mDescriptionView.setVisibility(View.GONE);
        mDescriptionInput.requestFocus();
        mDescriptionInput.setSelection(mDescriptionInput.getText().length());
        Utils.showKeyboard(mDescriptionInput);
    }

    /**
     * Reloads both views from the user. Text that was typed but not committed through done or back
     * is therefore discarded when a click collapses the description.
     */
    private void collapseDescription() {
        Utils.hideKeyboard(mDescriptionInput);
        mDescriptionInput.setVisibility(View.GONE);
        mDescriptionView.setVisibility(View.VISIBLE);
        invalidateDescriptionText();
    }

    private void invalidateDescriptionText() {
        User user = UserController.getInst().getUser();
        mDescriptionInput.setText(user.description);
        mDescriptionView.setText(user.description);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout: {
                MsgxServiceHelper.disconnect();
                // NEW_TASK with CLEAR_TASK removes every activity of the task, so InitActivity
                // starts alone and back cannot return to the profile. MsgxServiceHelper.disconnect
                // is called before it.
                Intent intent = new Intent(this, InitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("clear_user", true);
                startActivity(intent);
                break;
            }
            case R.id.btn_camera: {
                mImagePicker.performPick(new ImagePicker.CropOptions(1, 1, Config.AVATAR_WIDTH, Config.AVATAR_HEIGHT));
                break;
            }
            case R.id.description_layout: {
                // A click on the layout toggles between the two description views, depending on
                // which one is visible.
                if (mDescriptionInput.getVisibility() == View.GONE) {
                    expandDescription();
                } else {
                    collapseDescription();
                }
                break;
            }
            case R.id.btn_notifications_and_sounds: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.btn_terms_of_service: {
                WebViewActivity.start(this, getString(R.string.profile_terms_of_service), RestApiClient.URL_TERMS);
                break;
            }
            case R.id.btn_privacy_policy: {
                WebViewActivity.start(this, getString(R.string.profile_privacy_policy), RestApiClient.URL_POLICY);
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the picker can keep its state across activity recreation; the restore below
        // hands it back.
        mImagePicker.handleOnSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImagePicker.handleOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every activity result is handed to the picker, and no other result is handled here.
        mImagePicker.handleOnActivityResult(requestCode, resultCode, intent);
    }

}
