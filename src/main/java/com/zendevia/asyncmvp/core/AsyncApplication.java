/*
 * On application creation, sets up PreferencesManager and then the Presenter with the list from
 * getInterfaces; both getInst methods return null until this has run.
 */
package com.zendevia.asyncmvp.core;

import android.app.Application;

import java.util.List;

/**
 * Application base: sets up the preferences and the presenter before the app's own start-up code.
 */
public abstract class AsyncApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesManager.init(this);
        Presenter.init(getInterfaces());
    }

    /**
     * The model layer parts the presenter is set up with.
     */
    protected abstract List<Presenter.ModelLayerInterface> getInterfaces();
}
