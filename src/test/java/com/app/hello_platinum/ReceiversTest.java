/*
 * Covers the app's broadcast receivers and NativeDialerDialog. The app takes over outgoing calls
 * only when the native-dialer preference is on. The dialog's two buttons send the number either to
 * the app's dialpad or back to the phone. Boot completion starts MainActivity only when autostart
 * is on. placeCall drives the outgoing-call path through an ordered broadcast whose final receiver
 * records the result data left by the app's receiver.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    Application app;
    String resultData;

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The initial result data is the number itself. A receiver that leaves it alone yields the
     * number, and one that clears it yields null. "unset" remains only if the final receiver never
     * runs.
     */
    private String placeCall(String number) {
        resultData = "unset";
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultData = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so the looper must be idled before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return resultData;
    }

    @Test
    public void outgoingCallIsOfferedToTheAppOnlyWhenEnabled() {
        // With the preference off, the call passes through untouched and nothing is started.
        assertEquals("5551234", placeCall("5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_native_dialer", true).commit();
        // With the preference on, the number is cleared and NativeDialerDialog opens with it in
        // number_to_dial.
        assertNull(placeCall("5551234"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeDialerDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("5551234", dialog.getStringExtra("number_to_dial"));
    }

    @Test
    public void appChoiceOpensDialpadWithNumber() {
        NativeDialerDialog dialog = Robolectric.buildActivity(NativeDialerDialog.class,
                new Intent(app, NativeDialerDialog.class).putExtra("number_to_dial", "5551234")).setup().get();
        // The use_app intent is fed into a new MainActivity. After idling, fragment 1 of the tab
        // container is the dialpad, and it must show the number.
        dialog.findViewById(R.id.use_app).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Dialpad dialpad = (Dialpad) ((TabFragment) tabs).registeredFragments.get(1);
        assertEquals("5551234", dialpad.digits.getText().toString());
    }

    @Test
    public void phoneChoiceLetsThatCallThroughOnce() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_native_dialer", true).commit();
        NativeDialerDialog dialog = Robolectric.buildActivity(NativeDialerDialog.class,
                new Intent(app, NativeDialerDialog.class).putExtra("number_to_dial", "5551234")).setup().get();
        // use_phone places the call directly with ACTION_CALL and a tel: URI. The next outgoing
        // call to that number passes through even with the preference on, and the one after is
        // taken over again, so the exemption lasts one call.
        dialog.findViewById(R.id.use_phone).performClick();
        Intent call = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertEquals("5551234", placeCall("5551234"));
        assertNull(placeCall("5551234"));
    }

    @Test
    public void bootStartsAppOnlyWhenAutostartIsOn() {
        // Boot is sent twice: first with autostart unset, when nothing may start, then with it on,
        // when MainActivity must be launched.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autostart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
