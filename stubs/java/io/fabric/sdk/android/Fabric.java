/*
 * Stand-in for the Fabric SDK that starts the crash reporting kit; the service is not served
 * here. with() starts nothing, so no crash is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics crashlytics) {
        return new Fabric();
    }
}
