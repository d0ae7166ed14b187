/*
 * Shows the app's preference screen with a toolbar added, and keeps each summary in step with its
 * stored value while the screen is visible. Changes made here are pushed to the tunnel layer and
 * MainActivity in two places. Caller ID is applied as soon as it changes. Audio loudness, jitter
 * analysis and re-registration are applied in onDestroy. Changing the opcode sets an instance
 * flag, and in onDestroy that flag replaces all of the other steps with a message to
 * MainActivity's handler.
 */
package com.app.hello_platinum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;

import opt.log.OmLogger;

import org.pjsip.pjsua2.SettingsTunnel;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public  boolean opcodeChange;
    /**
     * Static flag set when the username or password changes, consumed and reset in onDestroy.
     */
    static boolean callGetRegistered=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The root layout is found by walking three parents up from the list view, which relies on
        // the framework's PreferenceActivity view nesting.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        if (root != null) {
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
            // Index 0 places the toolbar above the preference list; its navigation icon just
            // closes the screen.
            root.addView(bar, 0); // insert at top
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            bar.setTitle(getTitle());
            bar.setTitleTextColor(Color.WHITE);
        }

        initSummary(getPreferenceScreen());
        initCursorPosition(getPreferenceScreen());
    }

    /**
     * Walks groups recursively. For every text preference, a click puts the cursor at the end of
     * the current text, and a null text leaves the cursor where it is.
     */
    private void initCursorPosition(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initCursorPosition(pGrp.getPreference(i));
            }
        } else {
            if (p instanceof EditTextPreference) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        EditTextPreference edit = (EditTextPreference) preference;
                        if (edit.getText() != null)
                            edit.getEditText().setSelection(edit.getText().length());
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Called only between onResume and onPause, because the listener is registered and
     * unregistered there. An empty opcode is ignored, and any exception in the handler is
     * swallowed.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try{
        if ("pref_key_opcode".equals(key)) {
            String str = sharedPreferences.getString("pref_key_opcode", "");
            if (TextUtils.isEmpty(str)) {

            } else {
                opcodeChange = true;
                // The dialog cannot be cancelled, so YES, which sends message 0 to
                // MainActivity.handler_, is the only way to close it.
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage("Opcode has changed. Please click YES to exit the app ");
                alertDialog.setButton("YES", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Message.obtain(MainActivity.handler_, 0).sendToTarget();

                    }
                });
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
            }
        }
        if("pref_key_username".equals(key)||"pref_key_password".equals(key))
        {
            callGetRegistered=true;
        }
        if ("pref_key_callerid".equals(key)) {
            sharedPreferences.edit();
            String str = sharedPreferences.getString("pref_key_callerid", "");
            // An empty caller ID falls back to the username before it is passed to the tunnel.
            if (str == null || str.equals("")) {
                 str = sharedPreferences.getString("pref_key_username", "");
            }
            SettingsTunnel.setCallerId(str);
        }
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
    }catch(Exception e){

    }
    }
    public boolean onTouchEvent(MotionEvent event) {
        OmLogger.logger.info("Inside Settttttttttdjfgvjb");
        // ACTION_OUTSIDE reports a touch outside this window, and the screen closes on it.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            OmLogger.logger.info("Inside Settttttttttdjfgvjbfvjbjbttttt");
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * A list preference shows the label of its selected entry. For text preferences, a title
     * containing "assword" is masked, one containing "IVR" keeps its existing summary, and any
     * other shows the raw text.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;

            if (p.getTitle().toString().contains("assword")) {
                p.setSummary("******");
            } else if (p.getTitle().toString().contains("IVR")) {

            } else {
                p.setSummary(editTextPref.getText());
            }

        }
    }

    @Override
    protected void onDestroy() {
        // When the opcode has changed, only the handler message is sent, and none of the audio,
        // jitter or registration settings are applied.
        if(opcodeChange) {
            Message.obtain(MainActivity.handler_, 0).sendToTarget();
        }
        else{
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                    this);
            double LoudMic          = SettingsActivity.getAudioLevel(this, "pref_key_mic_level");
            double LoudSpeak        = SettingsActivity.getAudioLevel(this, "pref_key_speaker_level");
            OmLogger.logger.info("LoudMic=  " + LoudMic);
            OmLogger.logger.info("LoudSpeak=  " + LoudSpeak);
            // This unbraced if controls only the nested if, so loudness is set only when provInfo
            // exists and BS is enabled. The jitter call below runs either way.
            if(Transport_Type.provInfo!=null)
            if (IncomingInformation.isBsEnabled) {
                SettingsTunnel.setLoudnessValue(LoudMic, LoudSpeak);
            }
            SettingsTunnel.setJitterAnalysis(pref.getBoolean("pref_key_debug", false) ? 1 : 0);
            // Clearing lastRegStatus before refreshing makes the status update treat the next
            // result as a change.
            if(callGetRegistered){
                MainActivity.lastRegStatus=" ";
                MainActivity.updateRegistrationStatus();
                MainActivity.getRegistered();
            }
            callGetRegistered=false;
        }

        super.onDestroy();
    }

    public boolean validate() {
        String username = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim();
        String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();
        String opcode = getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode", "").trim();
        // Returns true in every case, so onBackPressed always goes back.
        return true;

    }

    public void onBackPressed() {
        if (validate()) {
            super.onBackPressed();
        }

    }

    /**
     * Stored levels run from 1 to 9 and map to indices 0 to 8. The default level 4 becomes index
     * 3, a gain of 1.0; level 1 gives 0.5 and level 9 gives 5.623. A stored level outside 1 to 9
     * throws ArrayIndexOutOfBoundsException.
     */
    public static double getAudioLevel(Context c, String key) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int level = prefs.getInt(key, 4);
        level -= 1;
        double[] audioLevels = {0.5, 0.7, 0.9, 1, 1.12, 1.41, 2.0, 3.16, 5.623};
       return audioLevels[level];


    }
}
