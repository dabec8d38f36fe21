/*
 * Hands NetworkUtils the application context once, when the process starts, so its checks work
 * from any screen or service.
 */
package com.sylarel.lasersounds;

import android.app.Application;

/**
 * The app: at start it hands NetworkUtils the application context.
 */
public class LaserSoundsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
    }
}
