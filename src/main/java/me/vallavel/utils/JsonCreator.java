package me.vallavel.utils;

import org.json.JSONObject;

/**
 * Интерфейс, позволяющий получить созданный из json объект заданного типа.
 */
public interface JsonCreator<T> {
    /**
     * Builds one T from a JSON object.
     */
    T createFromJson(JSONObject json);
    /**
     * Same signature as Parcelable.Creator.newArray, so a BaseCreator implements it once for both.
     */
    T[] newArray(int size);
}
