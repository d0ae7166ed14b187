/*
 * Checks SettingsActivity with a preset username and password. It covers the toolbar layout and
 * summaries, the exit prompt after an opcode change, the caller ID handed to the engine, what
 * happens when the screen closes, and how stored audio levels map to gain. Preference changes are
 * committed while the activity is open, so its listeners react to them. MainActivity starts in
 * setUp because the opcode prompt must finish it.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SharedPreferences prefs;
    MainActivity main;

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_key_username", "sub42").putString("pref_key_password", "secret").commit();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void opensWithToolbarAndSummaries() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The list sits three parents below the root, and the toolbar is that root's first child.
        ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        assertEquals("sub42", settings.findPreference("pref_key_username").getSummary());
        // The password summary is masked instead of showing the stored value.
        assertEquals("******", settings.findPreference("pref_key_password").getSummary());
    }

    @Test
    public void opcodeChangeAsksToExit() {
        Robolectric.setupActivity(SettingsActivity.class);
        // Committing a new opcode while the screen is open raises the exit dialog. Pressing yes
        // and idling must then finish MainActivity.
        prefs.edit().putString("pref_key_opcode", "77").commit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Opcode has changed. Please click YES to exit the app ", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void callerIdGoesToEngineOrUsernameWhenEmpty() {
        Robolectric.setupActivity(SettingsActivity.class);
        // A non-empty caller ID reaches SettingsTunnel as typed; an empty one falls back to the
        // stored username.
        prefs.edit().putString("pref_key_callerid", "5550100").commit();
        assertEquals("5550100", SettingsTunnel.callerId);
        prefs.edit().putString("pref_key_callerid", "").commit();
        assertEquals("sub42", SettingsTunnel.callerId);
    }

    @Test
    public void closingHandsDebugToEngineAndRegistersChangedCredentials() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Debug and a new password are changed while the screen is open, with the status set to
        // Registered. After destruction, jitterAnalysis must be 1 and the status must be back at
        // Registering.
        prefs.edit().putBoolean("pref_key_debug", true).putString("pref_key_password", "other").commit();
        MainActivity.lastRegStatus = "Registered";
        settings.pause().stop().destroy();
        assertEquals(1, SettingsTunnel.jitterAnalysis);
        assertEquals("Registering", MainActivity.lastRegStatus);
    }

    @Test
    public void audioLevelsMapToLoudness() {
        // The mapping is not linear: 1 gives 0.5, 4 gives 1.0 and 9 gives 5.623. The tolerance is
        // zero, so the results must be exactly these doubles.
        prefs.edit().putInt("pref_key_mic_level", 1).putInt("pref_key_speaker_level", 9).commit();
        assertEquals(0.5, SettingsActivity.getAudioLevel(main, "pref_key_mic_level"), 0);
        assertEquals(5.623, SettingsActivity.getAudioLevel(main, "pref_key_speaker_level"), 0);
        prefs.edit().putInt("pref_key_mic_level", 4).commit();
        assertEquals(1.0, SettingsActivity.getAudioLevel(main, "pref_key_mic_level"), 0);
    }
}
