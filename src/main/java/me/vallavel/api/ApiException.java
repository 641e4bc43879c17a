/*
 * Turns a server error body into a typed exception that callers can inspect. ApiException only
 * carries an ApiError. ApiError reads the first string of each known field array from the JSON,
 * then picks one numeric code and one message for the whole response. Callers switch on getCode()
 * and show getMessage().
 */
package me.vallavel.api;

import android.content.Context;
import android.text.TextUtils;

import me.vallavel.R;
import me.vallavel.app.MsgxApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiException extends Exception {

    /**
     * Set once in the constructor and never replaced, so the error a catcher sees is the one
     * passed in.
     */
    private final ApiError mError;

    public ApiException(ApiError error) {
        mError = error;
    }

    public ApiError getError() {
        return mError;
    }

    public static class ApiError {

        /**
         * Numeric codes returned by getCode(), one for each outcome the constructor can choose.
         */
        public static final int CODE_REG_ERROR_USERNAME_EXISTS = 1;
        public static final int CODE_REG_ERROR_USERNAME_FORMAT = 2;
        public static final int CODE_REG_ERROR_PASSWORD_FORMAT = 3;
        public static final int CODE_REG_ERROR_EMAIL_FORMAT = 4;
        public static final int CODE_REG_ERROR_PHONE_FORMAT = 5;
        public static final int CODE_ERROR_DEFAULT = 6;
        public static final int CODE_NON_FIELD_ERROR = 7;

        /**
         * Literal strings the server sends inside a field's error array; each is compared exactly
         * against the first element of that array.
         */
        public static final String ERR_USERNAME_EXISTS = "reg_err_username_uniq";
        public static final String ERR_USERNAME_FORMAT = "reg_err_username_format";
        public static final String ERR_PASSWORD_FORMAT = "reg_err_password_format";
        public static final String ERR_EMAIL_FORMAT = "reg_err_email_format";
        public static final String ERR_PHONE_FORMAT = "reg_err_phone_format";

        /**
         * Every constructor branch assigns code, so the -1 start value is never seen after
         * construction.
         */
        private int code = -1;
        private String message;

        /**
         * Maps the first error string of each known field to a code. The checks run in a fixed
         * order, so if several fields fail, the first matching branch wins: username checks, then
         * password, then email, then phone, then non-field errors. A field string that matches no
         * constant is ignored, and anything left over becomes CODE_ERROR_DEFAULT with the
         * localized default message.
         */
        public ApiError(JSONObject jsonObject) {
            // The application context is only used in the fallback branch, to load the localized
            // default message.
            Context context = MsgxApplication.getInstance();
            String usernameErrorString = optError(jsonObject, "username");
            String passwordErrorString = optError(jsonObject, "password");
            String emailErrorString = optError(jsonObject, "email");
            String phoneErrorString = optError(jsonObject, "phone");
            String nonFieldError = optError(jsonObject, "non_field_errors");

            // For the field branches the message is the raw server key, such as
            // reg_err_username_uniq, not a localized text; callers turn the code or key into
            // display text themselves.
            if (ERR_USERNAME_EXISTS.equals(usernameErrorString)) {
                code = CODE_REG_ERROR_USERNAME_EXISTS;
                message = usernameErrorString;
            } else if (ERR_USERNAME_FORMAT.equals(usernameErrorString)) {
                code = CODE_REG_ERROR_USERNAME_FORMAT;
                message = usernameErrorString;
            } else if (ERR_PASSWORD_FORMAT.equals(passwordErrorString)) {
                code = CODE_REG_ERROR_PASSWORD_FORMAT;
                message = passwordErrorString;
            } else if (ERR_EMAIL_FORMAT.equals(emailErrorString)) {
                code = CODE_REG_ERROR_EMAIL_FORMAT;
                message = emailErrorString;
            } else if (ERR_PHONE_FORMAT.equals(phoneErrorString)) {
                code = CODE_REG_ERROR_PHONE_FORMAT;
                message = phoneErrorString;
            } else if (!TextUtils.isEmpty(nonFieldError)) {
                code = CODE_NON_FIELD_ERROR;
                message = nonFieldError;
            } else {
                code = CODE_ERROR_DEFAULT;
                message = context.getString(R.string.key_reg_err_default);
            }
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the first element of the array under key, or null when the key is missing, is
         * not an array, or the array is empty. For example,
         * {"username":["reg_err_username_uniq","x"]} yields reg_err_username_uniq.
         */
        private String optError(JSONObject jsonObject, String key) {
            JSONArray array = jsonObject.optJSONArray(key);
            return array != null && array.length() > 0 ? array.optString(0) : null;
        }
    }

}
