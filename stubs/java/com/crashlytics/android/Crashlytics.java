/*
 * Stand-in for the Crashlytics crash reporting kit, which is a remote service not served here.
 * It only lets MsgxApplication hand the kit to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
