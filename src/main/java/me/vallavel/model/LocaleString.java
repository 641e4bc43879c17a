/*
 * Parses one translated string entry (language, string key and text) from JSON, with a JsonCreator
 * for building arrays of them.
 */
package me.vallavel.model;

import me.vallavel.utils.JsonCreator;

import org.json.JSONObject;

public class LocaleString {

    private static final String NULL = "null";

    public String lang, name, value;

    public LocaleString(JSONObject jsonObject) {
        // Language and name are trimmed; the text is kept exactly as sent.
        lang = jsonObject.optString("lang").trim();
        name = jsonObject.optString("string_name").trim();
        value = jsonObject.optString("string_text");
        // A JSON null comes back from optString as the text "null", so that text is turned into a
        // real null; a missing key still gives "".
        value = NULL.equals(value) ? null : value;
    }

    public static final JsonCreator<LocaleString> JSON_CREATOR = new JsonCreator<LocaleString>() {
        @Override
        public LocaleString createFromJson(JSONObject jsonObject) {
            return new LocaleString(jsonObject);
        }

        @Override
        public LocaleString[] newArray(int size) {
            return new LocaleString[size];
        }
    };
}
