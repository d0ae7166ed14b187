/*
 * Tests how TorReceiver handles Tor log broadcasts and its proxy check, through the static
 * MainActivity fields it updates. log sends a "log" intent with a status and a line, then idles
 * the main looper so the receiver has run before anything is asserted.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torproject.android.service.SocksListener;

@RunWith(RobolectricTestRunner.class)
public class TorReceiverTest {

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
        Robolectric.setupActivity(MainActivity.class);
    }

    private void log(String status, String line) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("log")
                .putExtra("org.torproject.android.intent.extra.STATUS", status).putExtra("log", line));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootstrapDoneMarksTorConnected() {
        MainActivity.torConnected = false;
        // Under status ON, the line reporting 100% bootstrap must set torConnected and clear
        // connect_first_time.
        log(new StringBuilder("O").append("N").toString(), "NOTICE: Bootstrapped 100%: Done");
        assertTrue(MainActivity.torConnected);
        assertFalse(MainActivity.mPrefs.getBoolean("connect_first_time", true));
    }

    @Test
    public void socksPortIsTakenFromLog() {
        // Under status STARTING, a SOCKS_PORT line supplies the port, stored both in torSocksPort
        // and as a string under storeTorPort.
        log(new StringBuilder("STAR").append("TING").toString(), "SOCKS_PORT:9150");
        assertEquals(9150, MainActivity.torSocksPort);
        assertEquals("9150", PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).getString("storeTorPort", ""));
    }

    @Test
    public void dummyProxyPacketChecksSocksPort() throws Exception {
        // Port 0 lets the system choose a free port, and the receiver is pointed at that listener.
        // A dummy packet to it must set torConnected; after the listener closes, the same check
        // must clear the flag, each wait lasting up to ten seconds.
        ServerSocket socks = SocksListener.listen(0);
        MainActivity.torSocksPort = socks.getLocalPort();
        MainActivity.torConnected = false;
        new TorReceiver().sendDummyProxyPacket();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.torConnected;
            }
        }, 10);
        socks.close();
        new TorReceiver().sendDummyProxyPacket();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !MainActivity.torConnected;
            }
        }, 10);
    }
}
