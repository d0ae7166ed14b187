/*
 * Intercepts outgoing-call broadcasts so the number can go to NativeDialerDialog instead. When
 * pref_key_native_dialer is on and the static ask flag is true, the call is cancelled and the
 * dialog opens with the number. While ask is false, one call passes through unchanged and ask
 * resets to true.
 */
package com.app.hello_platinum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class OutgoingCallInterceptor extends BroadcastReceiver {

	static boolean ask = true;

	@Override
	public void onReceive(Context c, Intent intent) {

		String number = intent
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		// Cancel the outgoing call and hand the number to the dialer dialog
		if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				"pref_key_native_dialer", false)
				&& ask == true) {
			setResultData(null);

			Intent i = new Intent(c, NativeDialerDialog.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("number_to_dial", number);
			c.startActivity(i);
		} else if (ask == false) {
			ask = true;
		}

	}

}
