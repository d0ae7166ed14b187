/*
 * Opens MainActivity after the device finishes booting, but only when the user has turned on the
 * autostart preference.
 */
package com.app.hello_platinum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Start application on boot
 */
public class StartAppAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_autostart", false);
        // Both conditions are needed: the broadcast must be the boot-completed action, and
        // autostart must be on, which it is not by default.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && enabled) {
            Intent startIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context,
            // which is not an activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }

    }


}
