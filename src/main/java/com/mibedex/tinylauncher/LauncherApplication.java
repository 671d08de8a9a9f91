/*
 * Holds the one LauncherModel made at application start, and the LauncherProvider, which stores
 * itself here when it is created so the model can reach its import flag.
 */
package com.mibedex.tinylauncher;

import android.app.Application;

public class LauncherApplication extends Application {
    private LauncherModel mModel;
    private LauncherProvider mLauncherProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        mModel = new LauncherModel(this);
    }

    LauncherModel getModel() {
        return mModel;
    }

    void setLauncherProvider(LauncherProvider provider) {
        mLauncherProvider = provider;
    }

    LauncherProvider getLauncherProvider() {
        return mLauncherProvider;
    }
}
