/*
 * Hands the application context to ConnectivityChecker once, as the process starts.
 */
package com.altero.mcbruninhofullsongalbum;

import android.app.Application;

/**
 * The app's process start: hands the application context to {@link ConnectivityChecker}.
 */
public class AlbumApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service of the process is created, so
        // ConnectivityChecker has its context before any component can call isConnected.
        ConnectivityChecker.init(this);
    }
}
