/*
 * Immutable holder of an HTTP status code and the body text; both are fixed at construction and
 * only read afterwards.
 */
package me.vallavel.api;

/**
 * An HTTP answer: its code and its body.
 */
public class Response {

    private final int mResponseCode;
    private final String mResponseMessage;

    public Response(int responseCode, String responseMessage) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }
}
