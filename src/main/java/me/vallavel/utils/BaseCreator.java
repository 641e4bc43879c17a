package me.vallavel.utils;

import android.os.Parcelable;

/**
 * Базовый интерфейс для Creator, должен использоваться вместе с {@link Parcelable}.
 * Объединяет {@link JsonCreator} и стандартный интерфейс {@link Parcelable.Creator}.
 */
public interface BaseCreator<T> extends JsonCreator<T>, Parcelable.Creator<T> {

}
