package com.google.common.amvp.base;

/**
 * Maps an input of type F to a result of type T.
 */
public interface Function<F, T> {

    /**
     * Returns the result of applying this function to {@code input}.
     */
    T apply(F input);

    /**
     * Indicates whether another object is equal to this function.
     */
    @Override
    boolean equals(Object obj);

}
