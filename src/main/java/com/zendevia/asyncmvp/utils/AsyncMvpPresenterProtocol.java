/*
 * Negative integer codes in two ranges: status codes starting at -1 and location and connection
 * codes starting at -100.
 */
package com.zendevia.asyncmvp.utils;

public interface AsyncMvpPresenterProtocol {

    public static final int GET_STATUS                  = -1;
    public static final int PUT_STATUS                  = -2;

    /**
     * Codes in this group count down from -100, which keeps them apart from the status codes
     * above.
     */
    public static final int V_ENABLE_UPDATE_LOCATION    = -100;
    public static final int P_UPDATE_LOCATION           = -101;
    public static final int V_DISABLE_UPDATE_LOCATION   = -102;
    public static final int V_CONNECTION_STATE          = -103;
    public static final int P_CONNECTION_STATE          = -104;

}
