/*
 * Static check that asks the application's ConnectivityManager for the active network; having no
 * active network at all counts as unavailable.
 */
package me.vallavel.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.vallavel.app.MsgxApplication;

public class NetworkConnectivityReceiver {

    /**
     * True while the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MsgxApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
