/*
 * Two-page registration in a pager with swiping turned off. Page 0 (FragmentSignUpRequired)
 * submits a login and password to onRequiredSubmit, which checks them with validateSignUp. On
 * success they are kept in mLogin and mPassword and the pager moves to page 1. Page 1
 * (FragmentSignUpOptional) submits an email and phone to onOptionalSubmit, which registers with
 * the stored credentials and then signs in, so page 0 must have succeeded first. Errors go to the
 * fragment of the matching page, found by the tag FragmentPagerAdapter gives it.
 */
package me.vallavel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zendevia.asyncmvp.core.PreferencesManager;

import java.io.IOException;

import me.vallavel.R;
import me.vallavel.api.ApiException;
import me.vallavel.api.RestApiClient;
import me.vallavel.app.MsgxApplication;
import me.vallavel.fragment.FragmentSignUpOptional;
import me.vallavel.fragment.FragmentSignUpRequired;
import me.vallavel.tasks.ProgressTask;
import me.vallavel.utils.L;
import me.vallavel.utils.LangManager;
import me.vallavel.widget.SwipeConfigViewPager;

import org.json.JSONException;

public class SignUpActivity extends ToolbarActivity implements FragmentSignUpRequired.OnRequiredSubmitListener, FragmentSignUpOptional.OnOptionalSubmitListener {

    private SwipeConfigViewPager mViewPager;
    private String mLogin;
    private String mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setCenterTitle(R.string.registration_header);
        setDisplayHomeAsUpEnabled(true);
        mViewPager = (SwipeConfigViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // With swiping off, page 1 is reached only through a successful page-0 validation.
        mViewPager.setSwipeEnable(false);
    }

    @Override
    public void onBackPressed() {
        // Back on page 1 returns to page 0 instead of leaving the activity.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    public Fragment getActiveFragment(int position) {
        // Returns null if the pager has not yet created the fragment for that position.
        String name = makeFragmentName(mViewPager.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(name);
    }

    private String makeFragmentName(int viewId, int index) {
        // Rebuilds the tag FragmentPagerAdapter uses for its fragments,
        // "android:switcher:<viewId>:<position>", so the live fragment can be found.
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    public void onRequiredSubmit(final String login, final String password) {
        new ProgressTask<Void, Void, Boolean>(this) {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success;
                try {
                    // If validation returns false without throwing, the task fails with no error
                    // shown and the pager stays on page 0.
                    success = RestApiClient.validateSignUp(login, password, MsgxApplication.getAppId());
                } catch (final ApiException | IOException | JSONException e) {
                    L.e(e);
                    MsgxApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = getString(R.string.error_check_connection);
                            if (e instanceof ApiException) {
                                // For API errors, the server message is passed through
                                // LangManager.getText before it is shown; otherwise the connection
                                // message is used.
                                message = LangManager.getText(((ApiException) e).getError().getMessage()).toString();
                            }
                            ((FragmentSignUpRequired) getActiveFragment(0)).setError(message);
                        }
                    });
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    // The credentials are kept only after validation passes; onOptionalSubmit
                    // relies on them.
                    mLogin = login;
                    mPassword = password;
                    mViewPager.setCurrentItem(1);
                }
            }
        }.execute();
    }

    @Override
    public void onOptionalSubmit(final String email, final String phone) {
        new ProgressTask<Void, Void, Boolean>(this) {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success;
                try {
                    String appId = MsgxApplication.getAppId();
                    // Because of &&, sign-in runs only when signUp returns true; a false signUp
                    // fails with no message.
                    success = RestApiClient.signUp(mLogin, mPassword, email, phone, appId) &&
                            RestApiClient.signIn(mLogin, mPassword, appId) != null;
                } catch (final ApiException | IOException | JSONException e) {
                    L.e(e);
                    MsgxApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = getString(R.string.error_check_connection);
                            if (e instanceof ApiException) {
                                ApiException.ApiError error = ((ApiException) e).getError();
                                message = LangManager.getText(error.getMessage()).toString();
                                // Username and password errors go back to page 0 and show the
                                // error there. Any other code, or a non-API failure, shows the
                                // error on page 1.
                                switch (error.getCode()) {
                                    case ApiException.ApiError.CODE_REG_ERROR_USERNAME_EXISTS:
                                    case ApiException.ApiError.CODE_REG_ERROR_USERNAME_FORMAT:
                                    case ApiException.ApiError.CODE_REG_ERROR_PASSWORD_FORMAT:
                                        mViewPager.setCurrentItem(0);
                                        ((FragmentSignUpRequired) getActiveFragment(0)).setError(message);
                                        break;
                                    default:
                                        ((FragmentSignUpOptional) getActiveFragment(1)).setError(message);
                                        break;
                                }
                            } else {
                                ((FragmentSignUpOptional) getActiveFragment(1)).setError(message);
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
                if (result) {
                    MainActivity.start(SignUpActivity.this);
                    PreferencesManager.getInst().put("last_login", mLogin);
                    // Unlike sign-in, which stores false, a fresh registration stores true for
                    // this flag.
                    PreferencesManager.getInst().put("new_user_sign_up", true);
                }
            }
        }.execute();
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment each call; FragmentPagerAdapter calls getItem only when no
            // fragment with that position's tag exists.
            return position == 0 ? new FragmentSignUpRequired() : new FragmentSignUpOptional();
        }

        @Override
        public int getCount() {
            // Two pages: index 0 for the required fields and index 1 for the optional ones.
            return 2;
        }
    }
}
