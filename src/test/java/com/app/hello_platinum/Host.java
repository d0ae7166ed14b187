package com.app.hello_platinum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import backend.OperatorServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What the host gives the app in a run: the back end stand-in, the DNS (dnsmasq) and the settings
 * that point the app at this machine.
 */
public class Host {

    public static final String SERVER = "127.0.0.1:8080";

    public static void start(String dns) {
        OperatorServer.start();
        ShadowSystemProperties.override("net.dns1", dns);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("otp_server", SERVER).putString("recharge_server", SERVER)
                .putString("pref_fallback_dns1", dns).putString("pref_fallback_dns2", dns).commit();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    public static String get(String path) throws Exception {
        InputStream in = new URL("http://" + SERVER + path).openStream();
        return new Scanner(in).useDelimiter("\\A").next();
    }

    /** Signs msisdn in at the back end as the OTP screen does and stores the credentials. */
    public static void signIn(String msisdn) throws Exception {
        get("/ott/ott.jsp?actionId=sendOTP&msisdn=" + msisdn);
        String otp = OperatorServer.lastSms.replaceAll("\\D+", "");
        JSONObject credentials = new JSONObject(get("/ott/ott.jsp?actionId=getCredentials&msisdn=" + msisdn + "&otp=" + otp));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_username", credentials.getString("subscriberId"))
                .putString("pref_key_password", credentials.getString("password")).commit();
    }
}
