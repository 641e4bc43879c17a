/*
 * Sorting helper that copies the input first, so the given collection is left untouched; the sort
 * is stable and keeps equal elements in iteration order.
 */
package me.vallavel.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils {

    /**
     * A new list with the collection's elements in ascending order.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> collection) {
        List<T> list = new ArrayList<>(collection);
        Collections.sort(list);
        return list;
    }
}
