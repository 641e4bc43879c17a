/*
 * Application subclass that sets up language data and crash reporting at startup, keeps a static
 * reference to itself, and registers an ActivityLifeCycleHandler for activity callbacks. It also
 * provides a per-install id stored in preferences, a way to post work to the main thread, and a
 * splash-visibility flag that several threads can read.
 */
package me.vallavel.app;

import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.zendevia.asyncmvp.core.AsyncApplication;
import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.vallavel.utils.LangManager;

/**
 * Main application
 */
public class MsgxApplication extends AsyncApplication {

    /**
     * Android creates the Application on the main thread, so this Handler is bound to the main
     * looper and runOnUiThread posts land there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Marked volatile so a value written on one thread is visible to reads from other threads.
     */
    private volatile boolean mSplashVisible = false;

    private static MsgxApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        LangManager.init(this);
        Fabric.with(this, new Crashlytics());
        // getInstance returns null until this line has run.
        sApplication = this;
        registerActivityLifecycleCallbacks(new ActivityLifeCycleHandler());
    }

    /**
     * @return The global Application instance.
     */
    public static MsgxApplication getInstance() {
        return sApplication;
    }

    /**
     * @return The app id specific for the current app installation.
     */
    public static String getAppId() {
        // The id is generated once and saved, so later calls return the same value until the app's
        // preferences are cleared.
        String appId = PreferencesManager.getInst().get("app_id", null);
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            PreferencesManager.getInst().put("app_id", appId);
        }
        return appId;
    }

    @Override
    protected List<Presenter.ModelLayerInterface> getInterfaces() {
        return new ArrayList<>();
    }

    /**
     * Runs the specified runnable on the UI thread.
     *
     * @param runnable The Runnable to run on UI Thread.
     */
    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Define SplashScreen visibility.
     *
     * @param splashVisible SplashScreen visibility
     */
    public void setSplashVisibleFlag(boolean splashVisible) {
        mSplashVisible = splashVisible;
    }

    /**
     * @return True if SplashScreen is visible, false otherwise.
     */
    public boolean isSplashVisible() {
        return mSplashVisible;
    }
}
