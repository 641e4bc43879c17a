/*
 * Base for screens that use the messaging service. Each onStart calls MsgxServiceHelper.connect
 * and binds to MsgxService, and each onStop unbinds, so the binding spans onStart to onStop. It
 * also records whether the screen is between onResume and onPause, for isActivityResumed.
 */
package me.vallavel.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import me.vallavel.msgx.MsgxService;
import me.vallavel.msgx.MsgxServiceHelper;

/**
 * Base for the signed-in screens: starts the messaging service and stays bound to it while shown.
 */
public abstract class BaseActivity extends ToolbarActivity implements ServiceConnection {

    private boolean mActivityResumed;

    @Override
    protected void onStart() {
        super.onStart();
        MsgxServiceHelper.connect();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // below do nothing with the binder.
        bindService(new Intent(this, MsgxService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService in onStart: each start binds once and each stop unbinds once.
        unbindService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityResumed = false;
    }

    public boolean isActivityResumed() {
        return mActivityResumed;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
