/*
 * Unchecked wrapper for a failure cause; any handler catching ComputationException also catches
 * it.
 */
package com.google.common.amvp.collect;

public class AsynchronousComputationException extends ComputationException {

    private static final long serialVersionUID = 0;

    public AsynchronousComputationException(Throwable cause) {
        super(cause);
    }

}
