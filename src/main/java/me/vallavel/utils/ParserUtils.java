/*
 * Builds a typed array from a JSON array through a JsonCreator. A null array gives an empty array,
 * and non-object elements reach the creator as null.
 */
package me.vallavel.utils;

import org.json.JSONArray;

public class ParserUtils {

    public static <T> T[] parseJsonArray(JSONArray jsonArray, JsonCreator<T> jsonCreator) {
        int size = jsonArray == null ? 0 : jsonArray.length();

        T[] res = jsonCreator.newArray(size);
        for (int i = 0; i < size; i++) {
            res[i] = jsonCreator.createFromJson(jsonArray.optJSONObject(i));
        }

        return res;
    }
}
