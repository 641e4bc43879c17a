/*
 * NullPointerException subtype carrying a message, so existing NullPointerException handlers still
 * catch it.
 */
package com.google.common.amvp.collect;

class NullOutputException extends NullPointerException {

    private static final long serialVersionUID = 0;

    public NullOutputException(String message) {
        super(message);
    }

}
