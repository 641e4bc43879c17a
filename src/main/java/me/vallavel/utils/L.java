/*
 * Static helpers taking exceptions or objects; the private trace method uses the current thread's
 * stack to find who called a given method.
 */
package me.vallavel.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class L {
    public static void e(@Nullable Exception exception) {
    }

    public static void d(@NonNull Object... o) {
    }

    public static void e(@NonNull Object... o) {
    }

    private static void e(@Nullable String message, @Nullable Exception exception) {
    }

    private static void d(@Nullable String message) {
    }

    /**
     * Returns the first frame after the named method that has a different name. E.g. with frames
     * trace, e, e, caller and name "e", both "e" frames are skipped and caller is returned; null
     * if no such frame follows.
     */
    @Nullable
    private static StackTraceElement trace(@Nullable String callingMethodName) {
        boolean doNext = false;

        final StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();

        for (StackTraceElement e : stackTraceElement) {
            if (doNext && !e.getMethodName().equals(callingMethodName))
                return e;
            doNext = e.getMethodName().equals(callingMethodName);
        }

        return null;
    }
}
