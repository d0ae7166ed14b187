/*
 * Sets up static state that the provisioning classes read: preferences, the application context
 * and a main-thread Handler. It then installs the logger, shows the tab fragment, starts a
 * repeating Recurrence tick and begins registration. The Handler is the hub for other threads:
 * message 0 closes the screen, 13 reports a registration timeout, 98 registers again and 99 opens
 * the sign-in dialog, and status text reaches the screen through updateRegistrationStatus.
 * getRegistered either opens PreferenceDialog or builds the PIN request and hands it to
 * Transport_Type to resolve and send. Code using these statics must run after onCreate has set
 * them.
 */
package com.app.hello_platinum;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.SukGetPass;
import com.app.provisioning.Transport_Type;

import opt.log.OmLogger;

public class MainActivity extends AppCompatActivity {

    public static SharedPreferences sharedpreferences;
    public static SharedPreferences mPrefs;
    public static Handler handler_;
    public static Context conProv;
    public static final String storeDnIp = "storeDnIp";
    public static final int LogLevel_2 = 2;
    public static int torSocksPort = 9050;
    public static boolean torConnected;
    public static boolean isFree = true;
    public static String lastRegStatus = "";
    static TextView statusView;
    private Runnable recurrenceTick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // mPrefs and sharedpreferences point to the same default preferences. The static context
        // is the application's, so it outlives this activity.
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs = sharedpreferences;
        conProv = getApplicationContext();
        statusView = findViewById(R.id.status);

        // The logger is installed at level 2 before start, so its startup line and all info
        // messages are written.
        MyLogger logger = new MyLogger();
        OmLogger.setLogger(logger);
        OmLogger.setLogLevel(LogLevel_2);
        logger.start();

        // Created on the main thread, this Handler runs its messages and posted Runnables there.
        // That is why updateRegistrationStatus can touch the view from any thread.
        handler_ = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        finish();
                        break;
                    case 13:
                        lastRegStatus = "Registration timed out";
                        updateRegistrationStatus();
                        break;
                    case 98:
                        getRegistered();
                        break;
                    case 99:
                        startActivity(new Intent(MainActivity.this, PreferenceDialog.class));
                        break;
                }
            }
        };

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new TabFragment()).commit();

        // Each tick records its time, runs the task, then schedules itself again after interval
        // once execute returns. The first run waits one interval. onDestroy removes the pending
        // tick so the loop stops with the activity.
        final Recurrence recurrence = new Recurrence(this);
        recurrenceTick = new Runnable() {
            @Override
            public void run() {
                recurrence.lastTimeStamp = System.currentTimeMillis();
                recurrence.execute();
                handler_.postDelayed(this, recurrence.interval);
            }
        };
        handler_.postDelayed(recurrenceTick, recurrence.interval);

        // Registration starts each time the activity is created.
        getRegistered();
    }

    @Override
    protected void onDestroy() {
        handler_.removeCallbacks(recurrenceTick);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_recharge:
                startActivity(new Intent(this, RechargeActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows lastRegStatus, and the balance once known, on the main screen; callable from any thread.
     */
    public static void updateRegistrationStatus() {
        // The view update is posted to handler_ so it runs on the main thread. The balance is
        // appended only once IncomingInformation has set it, giving for example "Registered
        // Balance: 12".
        handler_.post(new Runnable() {
            @Override
            public void run() {
                if (statusView != null) {
                    statusView.setText(IncomingInformation.balance == null ? lastRegStatus
                            : lastRegStatus + "  Balance: " + IncomingInformation.balance);
                }
            }
        });
    }

    /**
     * Without credentials asks for the phone number to sign in; else sends the provisioning request.
     */
    public static void getRegistered() {
        // A missing username or password reads as "" and opens PreferenceDialog instead of
        // sending. FLAG_ACTIVITY_NEW_TASK is needed because conProv is the application context,
        // not an activity.
        String username = sharedpreferences.getString("pref_key_username", "");
        String password = sharedpreferences.getString("pref_key_password", "");
        if (username.equals("") || password.equals("")) {
            Intent intent = new Intent(conProv, PreferenceDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            conProv.startActivity(intent);
            return;
        }
        lastRegStatus = "Registering";
        updateRegistrationStatus();
        // The flag is cleared so this new request is not treated as already answered.
        // IncomingInformation sets it again on the first provisioning answer.
        IncomingInformation.ignoreMoreReq = false;
        byte[] info = new SukGetPass().createPinRequestMessage(username, sharedpreferences.getString("pref_key_opcode", ""));
        new Transport_Type().sendDnsRequest(info);
    }

    /**
     * Returns true when any network is a connected VPN, not only the active one.
     */
    public static boolean checkVpnConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_VPN && info.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
