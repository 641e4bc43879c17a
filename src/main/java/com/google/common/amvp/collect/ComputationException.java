/*
 * Unchecked RuntimeException wrapping a cause, so callers need not declare or catch it.
 */
package com.google.common.amvp.collect;

public class ComputationException extends RuntimeException {

    private static final long serialVersionUID = 0;

    public ComputationException(Throwable cause) {
        super(cause);
    }

}
