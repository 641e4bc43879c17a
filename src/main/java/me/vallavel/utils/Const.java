/*
 * Holds fixed string keys and integer codes grouped by use: preference keys, broadcast event
 * codes, field names for server requests and responses, database column names and intent extra
 * keys. Nothing here is computed. Each value only has to match what the code reading or writing it
 * on the other side expects, so changing a string changes which data is found. Some strings repeat
 * across groups, such as "chat_id" in API_KEYS, DB_KEYS and EXTRAS, but each group is its own
 * namespace.
 */
package me.vallavel.utils;

public class Const {
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Preference keys; changing a value makes data already saved under the old key unreachable,
     * since reads then look up the new key.
     */
    public static class PREFS {
        public static final String STARTED = "started";
        public static final String USER = "user";
        public static final String USER_TOKEN = "user_token";
        public static final String PUSH_TOKEN = "push_token";

        public static final String LAST_SENT_PUSH_TOKEN = "last_sent_push_token";
        public static final String APP_ID = "app_id";
        public static final String APP_VERSION = "app_version";
        public static final String SOUND_URI = "sound_uri";
        public static final String VIBRATE_ENABLED = "vibrate_enabled";
        public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
        public static final String BADGE = "badge";

        public static final String LAST_LOGIN = "last_login";
        public static final String LAST_MESSAGE_TIME = "last_message_time";

        public static final String NEW_USER_SIGN_UP = "new_user_sign_up";

    }

    /**
     * Event codes 1 through 9; each must stay distinct so code that switches on the number can
     * tell the events apart, and a new event needs an unused number.
     */
    public static class BROADCAST {
        public static final int CHAT_ADDED = 1;
        public static final int CHAT_UPDATE = 2;
        public static final int MESSAGE_ADDED = 3;
        public static final int MESSAGE_UPDATE = 4;
        public static final int MESSAGE_DELETE = 5;
        public static final int AVATAR_UPDATE = 6;
        public static final int USER_START_TYPING = 7;
        public static final int USER_STOP_TYPING = 8;
        public static final int USER_STATUS_CHANGED = 9;
    }

    /**
     * Field names sent to or read from the server exactly as written; a spelling that differs from
     * the server's, such as "non_field_errors" for PARAM_NON_FIELD_ERROR, would make the field go
     * missing.
     */
    public static class API_KEYS {
        public static final String PARAM_ID = "id";
        public static final String PARAM_VALIDATE = "validate";
        public static final String PARAM_OPTIONAL = "optional";

        public static final String PARAM_D_STATE = "d_state";
        public static final String PARAM_CREATED = "created";
        public static final String PARAM_SOUND = "sound";

        public static final String PARAM_EMAIL = "email";
        public static final String PARAM_PASSWORD = "password";
        public static final String PARAM_USERNAME = "username";
        public static final String PARAM_INSTALL_ID = "install_id";
        public static final String PARAM_PHONE = "phone";
        public static final String PARAM_LANG = "lang";
        public static final String PARAM_IMAGE_TMB = "image_tmb";
        public static final String PARAM_LAST_SEEN = "last_seen";

        public static final String PARAM_FIRST_MESSAGE_ID = "first_message_id";
        public static final String PARAM_LAST_MESSAGE_ID = "last_message_id";
        public static final String PARAM_LAST_MESSAGE_TIME = "last_message_time";
        public static final String PARAM_STRING_TEXT = "string_text";
        public static final String PARAM_STRING_NAME = "string_name";
        public static final String PARAM_BADGE = "badge";

        public static final String PARAM_FILE_PATH = "file_path";
        public static final String PARAM_IMAGE_PATH = "image_path";
        public static final String PARAM_IMAGE = "image";

        public static final String PARAM_OWNER = "owner";
        public static final String PARAM_AVATARS = "avatars";
        public static final String PARAM_KW = "kw";
        public static final String PARAM_NON_FIELD_ERROR = "non_field_errors";

        public static final String PARAM_DESCRIPTION = "description";
        public static final String PARAM_TEXT = "text";
        public static final String PARAM_MESSAGE_ID = "message_id";

        public static final String PARAM_IMAGE_THUMB_PATH = "image_thumb_path";
        public static final String PARAM_FILE_THUMB_PATH = "file_thumb_path";
        public static final String PARAM_TITLE = "title";
        public static final String PARAM_OWNER_USERNAME = "owner_username";
        public static final String PARAM_CHAT_ID = "chat_id";

        public static final String PARAM_TOKEN = "token";

        public static final String PARAM_ACTION = "action";
    }

    /**
     * Column or field names for stored records; renaming one breaks reads of records already
     * stored under the old name.
     */
    public static class DB_KEYS {
        public static final String TEXT = "text";
        public static final String HIDDEN = "hidden";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_THUMB_PATH = "file_thumb_path";
        public static final String DATE = "date";
        public static final String AVATARS = "avatars";
        public static final String TITLE = "title";

        public static final String CHAT_ID = "chat_id";
        public static final String USER = "user";
        public static final String STATUS = "status";
        public static final String ID = "id";
        public static final String OWNER = "owner";
    }

    /**
     * Intent extra keys; the sender and the receiver must use the same constant for the value to
     * arrive.
     */
    public static class EXTRAS {
        public static final String MESSAGE = "message";
        public static final String CHAT_ID = "chat_id";
        public static final String CMD = "cmd";
        public static final String FROM_PUSH = "from_push";
        public static final String IMAGE = "image";
        public static final String CLEAR_USER = "clear_user";

        public static final String CHAT = "chat";
        public static final String TEXT = "text";
        public static final String TITLE = "title";
        public static final String USERNAME = "username";

        public static final String URL = "url";
        public static final String ARGS = "args";
        public static final String ACTION = "action";
    }
}
