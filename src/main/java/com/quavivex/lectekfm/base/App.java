/*
 * Application subclass that publishes itself and a main-looper Handler through static getters.
 * Both stay null until Application.onCreate has run, which the system does before any activity or
 * service is created.
 */
package com.quavivex.lectekfm.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class App extends Application {
    private static App sInstance;
    private static Handler sHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static App getInstance() {
        return sInstance;
    }

    /**
     * 主线程 Handler
     */
    public static Handler getHandler() {
        return sHandler;
    }
}
