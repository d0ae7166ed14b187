package com.app.hello_platinum;

import android.util.Log;

import opt.log.OmLogger;

/**
 * Writes OmLogger's messages to android.util.Log: errors from level 1, info from level 2.
 */
public class MyLogger extends OmLogger {

    public static final String TAG = "HP-LOGS";

    public void start() {
        info("Logger started at level " + logLevel);
    }

    @Override
    public void info(String msg) {
        if (logLevel >= 2) {
            Log.i(TAG, msg);
        }
    }

    @Override
    public void error(String msg) {
        if (logLevel >= 1) {
            Log.e(TAG, msg);
        }
    }
}
