package com.mellavia.adexeandnaumusic;

import android.app.Application;

/**
 * The app's start: hands the application context to the helpers that have none of their own.
 */
public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.setContext(this);
    }
}
