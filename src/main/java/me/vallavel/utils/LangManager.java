/*
 * Serves localized UI text, preferring strings downloaded from the server over the bundled string
 * resources. A single instance is created with init and fetched with getInstance. loadLanguage
 * fills an in-memory key-to-text map from a per-language cache file or from the server, and the
 * static getText methods read that map. The constructor pairs each translatable resource id with
 * the server key held in a companion key_ resource; that pairing lets a resource lookup find its
 * downloaded text and a key lookup find its resource fallback. Lookups fall back to the resources,
 * so they still return text before loading finishes or after it fails.
 */
package me.vallavel.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.vallavel.R;
import me.vallavel.api.RestApiClient;
import me.vallavel.model.LocaleString;

import org.json.JSONArray;

public class LangManager {

    /**
     * Server key to downloaded text. It is written only in onPostExecute, which AsyncTask runs on
     * the main thread, and read by the getText lookups. It holds no empty values, so an empty
     * translation counts as missing.
     */
    private final HashMap<String, String> mLanguageMap = new HashMap<>();
    /**
     * Resource id to server key, fixed once the constructor ends. getText(int) uses it forward,
     * and getText(String) scans its values linearly.
     */
    private final HashMap<Integer, String> mLangKeysMap = new HashMap<>();

    /**
     * Held for the life of the singleton; used for resource lookups and, from the background
     * thread, to locate the cache directory.
     */
    private Context mContext;

    /**
     * Set once by init and never cleared, so a second init call always throws.
     */
    private static LangManager sInstance;

    /**
     * Reads each key_ resource once here, so the server keys come from the installed resources.
     * For example, R.string.next_btn is paired with the text of R.string.key_next_btn, and a
     * downloaded entry under that name then overrides getText(R.string.next_btn).
     */
    private LangManager(Context context) {
        mContext = context;

        mLangKeysMap.put(R.string.registration_header, mContext.getString(R.string.key_registration_header));
        mLangKeysMap.put(R.string.register_start_btn, mContext.getString(R.string.key_register_start_btn));
        mLangKeysMap.put(R.string.login_start_btn, mContext.getString(R.string.key_login_start_btn));
        mLangKeysMap.put(R.string.next_btn, mContext.getString(R.string.key_next_btn));
        mLangKeysMap.put(R.string.pass_recover_title, mContext.getString(R.string.key_pass_recover_title));
        mLangKeysMap.put(R.string.optional_title, mContext.getString(R.string.key_optional_title));
        mLangKeysMap.put(R.string.login_header, mContext.getString(R.string.key_login_header));
        mLangKeysMap.put(R.string.login_place_holder, mContext.getString(R.string.key_login_place_holder));
        mLangKeysMap.put(R.string.password_place_holder, mContext.getString(R.string.key_password_place_holder));
        mLangKeysMap.put(R.string.sign_in_btn, mContext.getString(R.string.key_sign_in_btn));
        mLangKeysMap.put(R.string.forgot_pass_text, mContext.getString(R.string.key_forgot_pass_text));
        mLangKeysMap.put(R.string.done_btn, mContext.getString(R.string.key_done_btn));
        mLangKeysMap.put(R.string.forgot_password_link, mContext.getString(R.string.key_forgot_password_link));
        mLangKeysMap.put(R.string.password_recovery, mContext.getString(R.string.key_password_recovery));
        mLangKeysMap.put(R.string.email_place_holder, mContext.getString(R.string.key_email_place_holder));
        mLangKeysMap.put(R.string.phone_place_holder, mContext.getString(R.string.key_phone_place_holder));
        mLangKeysMap.put(R.string.recover_header, mContext.getString(R.string.key_recover_header));
        mLangKeysMap.put(R.string.recover_password_btn, mContext.getString(R.string.key_recover_password_btn));
        mLangKeysMap.put(R.string.recover_password_done, mContext.getString(R.string.key_recover_password_done));
        mLangKeysMap.put(R.string.start_screen_html, mContext.getString(R.string.key_start_screen_html));
        mLangKeysMap.put(R.string.chat_list_footer_html, mContext.getString(R.string.key_chat_list_footer_html));
        mLangKeysMap.put(R.string.search_placeholder, mContext.getString(R.string.key_search_placeholder));
        mLangKeysMap.put(R.string.start_btn, mContext.getString(R.string.key_start_btn));
        mLangKeysMap.put(R.string.delete_msg_btn, mContext.getString(R.string.key_delete_msg_btn));
        mLangKeysMap.put(R.string.message_send, mContext.getString(R.string.key_message_send));
        mLangKeysMap.put(R.string.message_placeholder, mContext.getString(R.string.key_message_placeholder));
        mLangKeysMap.put(R.string.profile_title, mContext.getString(R.string.key_profile_title));
        mLangKeysMap.put(R.string.profile_external_title, mContext.getString(R.string.key_profile_external_title));
        mLangKeysMap.put(R.string.last_seen_text, mContext.getString(R.string.key_last_seen_text));
        mLangKeysMap.put(R.string.profile_description, mContext.getString(R.string.key_profile_description));
        mLangKeysMap.put(R.string.profile_login, mContext.getString(R.string.key_profile_login));
        mLangKeysMap.put(R.string.profile_password, mContext.getString(R.string.key_profile_password));
        mLangKeysMap.put(R.string.profile_pass_recovery, mContext.getString(R.string.key_profile_pass_recovery));
        mLangKeysMap.put(R.string.profile_email, mContext.getString(R.string.key_profile_email));
        mLangKeysMap.put(R.string.profile_sms, mContext.getString(R.string.key_profile_sms));
        mLangKeysMap.put(R.string.profile_info, mContext.getString(R.string.key_profile_info));
        mLangKeysMap.put(R.string.profile_notifications, mContext.getString(R.string.key_profile_notifications));
        mLangKeysMap.put(R.string.search_screen_title, mContext.getString(R.string.key_search_screen_title));
        mLangKeysMap.put(R.string.search_not_found_text, mContext.getString(R.string.key_search_not_found_text));
        mLangKeysMap.put(R.string.reg_err_username_uniq, mContext.getString(R.string.key_reg_err_username_uniq));
        mLangKeysMap.put(R.string.reg_err_username_format, mContext.getString(R.string.key_reg_err_username_format));
        mLangKeysMap.put(R.string.reg_err_password_format, mContext.getString(R.string.key_reg_err_password_format));
        mLangKeysMap.put(R.string.reg_err_email_format, mContext.getString(R.string.key_reg_err_email_format));
        mLangKeysMap.put(R.string.reg_err_phone_format, mContext.getString(R.string.key_reg_err_phone_format));
        mLangKeysMap.put(R.string.reg_err_default, mContext.getString(R.string.key_reg_err_default));
        mLangKeysMap.put(R.string.notif_title, mContext.getString(R.string.key_notif_title));
        mLangKeysMap.put(R.string.notif_message_title, mContext.getString(R.string.key_notif_message_title));
        mLangKeysMap.put(R.string.notif_message_alert, mContext.getString(R.string.key_notif_message_alert));
        mLangKeysMap.put(R.string.notif_inapp_sounds, mContext.getString(R.string.key_notif_inapp_sounds));
        mLangKeysMap.put(R.string.notif_inapp_vibrate, mContext.getString(R.string.key_notif_inapp_vibrate));
    }

    /**
     * Must be called once, before any getText or getInstance call. A second call throws rather
     * than replacing the instance and its loaded map.
     */
    public static LangManager init(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Already initialized");
        }
        sInstance = new LangManager(context);
        return sInstance;
    }

    /**
     * Throws until init has run, so the static getText methods fail the same way if called too
     * early.
     */
    public static LangManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call init() first");
        }
        return sInstance;
    }

    /**
     * Loads only when forced or when nothing is loaded yet; otherwise the listener is called at
     * once on the caller's thread. When a load runs, the listener is called from onPostExecute
     * after the map is replaced, whether or not the load succeeded, so the call means finished,
     * not succeeded. A non-forced load reads the cache file if it exists and asks the server only
     * when there is none. A forced load always asks the server.
     */
    public void loadLanguage(final boolean forceLoad, final LoadListener listener) {
        if (forceLoad || mLanguageMap.isEmpty()) {
            new AsyncTask<Void, Void, LocaleString[]>() {

                @Override
                protected LocaleString[] doInBackground(Void... params) {
                    try {
                        // Only the language code of the default locale picks the file and the
                        // request, so en_US and en_GB share the cache file named en.
                        String lang = Locale.getDefault().getLanguage();

                        File langFile = getLangFile(mContext, lang);

                        // With no usable cache directory there is no file and no server request
                        // either, and the task returns null.
                        if (langFile != null) {
                            String langString;
                            if (!forceLoad && langFile.exists()) {
                                langString = FileUtils.readFile(langFile.getPath());
                            } else {
                                langString = RestApiClient.getLanguage(lang);

                                // Each answer with texts replaces the cache; an empty one is not
                                // cached, so the next load asks again.
                                if (!TextUtils.isEmpty(langString)) {
                                    FileUtils.writeToFile(langFile.getPath(), langString);
                                }
                            }

                            // An empty file or answer leaves the result null. Malformed JSON
                            // throws and is caught below, which also gives null.
                            if (!TextUtils.isEmpty(langString)) {
                                JSONArray jsonArray = new JSONArray(langString);

                                // Entries go through ParserUtils, so an array element that is not
                                // a JSON object reaches LocaleString.JSON_CREATOR as null.
                                return ParserUtils.parseJsonArray(jsonArray, LocaleString.JSON_CREATOR);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, whether network, file or parse, is only logged; the caller
                        // sees it as an empty result.
                        L.e(e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(LocaleString[] localeStrings) {
                    // The old map is cleared even when the result is null. A failed load therefore
                    // drops earlier translations, and getText falls back to the resources. Because
                    // the map is then empty, the next non-forced loadLanguage tries again.
                    mLanguageMap.clear();
                    if (localeStrings != null) {
                        for (LocaleString localeString : localeStrings) {
                            // Entries with an empty value are skipped, so those lookups fall back
                            // to the resources instead of showing blank text.
                            if (!TextUtils.isEmpty(localeString.value)) {
                                mLanguageMap.put(localeString.name, localeString.value);
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onLanguageLoaded();
                    }
                }
            }.execute();
        } else {
            if (listener != null) {
                listener.onLanguageLoaded();
            }
        }
    }

    /**
     * Returns <cache>/lang/<lang>, for example .../cache/lang/en, and creates the lang directory
     * if needed. Returns null when neither the app cache directory nor the external fallback is
     * available. The file itself may not exist yet.
     */
    private static File getLangFile(Context context, String lang) {
        File file = null;

        String cachePath = context.getCacheDir() == null? null : context.getCacheDir().getPath();
        // The external path is tried only when the internal cache directory is missing and
        // external storage is mounted or built in.
        if (TextUtils.isEmpty(cachePath)
                && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable())) {
            // if external memory exists and cache dir is null
            cachePath = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/" + context.getPackageName() + "/cache/").getPath();
        }

        if (!TextUtils.isEmpty(cachePath)) {
            File parentFile = new File(cachePath + File.separator + "lang" + File.separator);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            file = new File(parentFile, lang);
        }

        return file;
    }

    /**
     * Server-key lookup; getStringInternal(String) gives the fallback order.
     */
    public static CharSequence getText(String key) {
        return getInstance().getStringInternal(key);
    }

    public static CharSequence getText(int resId) {
        return getInstance().getStringInternal(resId);
    }

    /**
     * Downloaded text wins only when the id is mapped and its key was loaded. Every other id,
     * including unmapped ones, returns the bundled resource text.
     */
    private CharSequence getStringInternal(int resId) {
        if (mLangKeysMap.containsKey(resId)) {
            String key = mLangKeysMap.get(resId);
            if (mLanguageMap.containsKey(key)) {
                return mLanguageMap.get(key);
            }
        }
        return mContext.getText(resId);
    }

    /**
     * Fallback order: downloaded text for the key, then the resource whose key_ string equals the
     * key, then the key itself, so an unknown key shows as its raw name. Example: before loading,
     * the key stored in key_done_btn returns the resource text of R.string.done_btn.
     */
    private CharSequence getStringInternal(String key) {
        if (mLanguageMap.containsKey(key)) {
            return mLanguageMap.get(key);
        } else {
            for (Map.Entry<Integer, String> entry : mLangKeysMap.entrySet()) {
                if (key.equals(entry.getValue())) {
                    return mContext.getText(entry.getKey());
                }
            }
        }

        return key;
    }

    /**
     * Called once per loadLanguage call, either after the background load or at once when no load
     * is needed.
     */
    public interface LoadListener {
        void onLanguageLoaded();
    }
}
