package com.app.provisioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.OperatorServer;

import com.app.hello_platinum.Host;
import com.app.hello_platinum.MainActivity;
import com.app.hello_platinum.OTPVerificationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private static final Callable<Boolean> REGISTERED = new Callable<Boolean>() {
        public Boolean call() {
            return "Registered".equals(MainActivity.lastRegStatus);
        }
    };

    private void signedInStart(String dns, String msisdn) throws Exception {
        Host.start(dns);
        Host.signIn(msisdn);
        OperatorServer.received.clear();
        Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        OperatorServer.tcpSilent = false;
    }

    @Test
    public void signedInStartRegistersOverTcp() throws Exception {
        signedInStart("127.0.0.1", "15550010001");
        Host.waitFor(REGISTERED, 10);
        assertTrue(OperatorServer.received.contains("tcp 1"));
        assertTrue(IncomingInformation.ignoreMoreReq);
        assertEquals("127.0.0.1;", MainActivity.sharedpreferences.getString(MainActivity.storeDnIp, ""));
    }

    @Test
    public void silentTcpIsRetriedOverSsl() throws Exception {
        OperatorServer.tcpSilent = true;
        signedInStart("127.0.0.1", "15550010002");
        Host.waitFor(REGISTERED, 25);
        assertTrue(OperatorServer.received.contains("ssl 1"));
    }

    @Test
    public void backupNamesServeWhenPrimaryOnesAreUnknown() throws Exception {
        signedInStart("127.0.0.2", "15550010003");
        Host.waitFor(REGISTERED, 20);
        assertTrue(Resolver.primaryFail);
    }

    @Test
    public void nameAfterAnUnknownOneIsResolved() throws Exception {
        Host.start("127.0.0.2");
        Robolectric.setupActivity(MainActivity.class);
        IncomingInformation.ignoreMoreReq = false;
        Resolver.currentDnsIndex = 0;
        assertEquals(0, new Resolver(null).getAddress(new ArrayList<String>(Arrays.asList("www.primary-one.example", "www.backup-one.example"))));
    }

    @Test
    public void unknownSubscriberIsNotRegistered() throws Exception {
        Host.start("127.0.0.1");
        Robolectric.setupActivity(MainActivity.class);
        MainActivity.sharedpreferences.edit().putString("pref_key_username", "nobody").putString("pref_key_password", "x").commit();
        MainActivity.getRegistered();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Not registered".equals(MainActivity.lastRegStatus);
            }
        }, 10);
    }

    @Test
    public void sukGetPassBuildsPacketsOneAfterAnother() {
        SukGetPass suk = new SukGetPass();
        assertArrayEquals(new byte[]{0, 2, 0, 9, 0, 1, 0, 1, '7'}, suk.createPasswordByCall("7"));
        assertArrayEquals(new byte[]{0, 1, 0, 18, 0, 1, 0, 4, '5', '5', '5', '1', 0, 4, 0, 2, 'O', 'P'},
                suk.createPinRequestMessage("5551", "OP"));
        assertArrayEquals(new byte[]{0, 3, 0, 20, 0, 1, 0, 1, '7', 0, 6, 0, 2, '4', '2', 0, 5, 0, 1, 'n'},
                suk.createPasswordVerification("7", "42", "n"));
        assertNull(suk.createPasswordVerification("7", "42", null));
        assertNull(suk.createPinRequestMessage(null, "OP"));
    }

    @Test
    public void answersGiveNonceOrPassword() {
        Robolectric.setupActivity(MainActivity.class);
        ResponseSuk.nonce = null;
        new ResponseSuk().processPinGenerationResponse(new byte[]{0, 5, 0, 10, 0, 5, 0, 2, 'a', 'b'}, 10);
        assertEquals("ab", ResponseSuk.nonce);

        OTPVerificationActivity.responseNumber = "4321";
        new ResponseSuk().processPasswordVerification(new byte[]{0, 4, 0, 10, 0, 3, 0, 2, 'O', 'K'}, 10);
        assertEquals("4321", MainActivity.sharedpreferences.getString("pref_key_password", ""));
        assertTrue(MainActivity.handler_.hasMessages(98));
        new ResponseSuk().processPasswordVerification(new byte[]{0, 6, 0, 10, 0, 3, 0, 2, 'N', 'O'}, 10);
        assertEquals("", MainActivity.sharedpreferences.getString("pref_key_password", "x"));
        assertTrue(MainActivity.handler_.hasMessages(99));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
