/*
 * Exercises OTPVerificationActivity against the local server. A correct code, typed or read from
 * an incoming SMS, stores credentials and leads to registration; a wrong code shows a toast and
 * sends the user back to PreferenceDialog; a short code sends no request; and the resend button
 * appears after the timer. Each test uses its own msisdn, so entries in OperatorServer.received
 * left by other tests cannot satisfy its checks. setUp starts MainActivity first because the OTP
 * intent is built from it and the wrong-code test inspects its started-activity queue.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import backend.OperatorServer;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtpVerificationTest {

    MainActivity main;

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
        main = Robolectric.setupActivity(MainActivity.class);
        // MainActivity starts the sign-in prompt on its own when no credentials exist. Popping
        // that launch here means later queue checks see only launches that follow.
        shadowOf(main).getNextStartedActivity();
    }

    /**
     * Opens the OTP screen for msisdn the way the sign-in dialog does, with the number in the
     * USERNAME extra.
     */
    private OTPVerificationActivity open(String msisdn) {
        Intent intent = new Intent(main, OTPVerificationActivity.class).putExtra("USERNAME", msisdn);
        return Robolectric.buildActivity(OTPVerificationActivity.class, intent).setup().get();
    }

    /**
     * Signed in means the stored password is non-empty; the empty default covers the case where
     * nothing has been stored yet.
     */
    private Callable<Boolean> signedIn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_password", "").isEmpty();
            }
        };
    }

    @Test
    public void rightCodeStoresCredentialsAndRegisters() throws Exception {
        // Requesting a code first fills OperatorServer.lastSms, and stripping every non-digit from
        // it leaves the code. The code is only typed and validate is never pressed, so entering
        // the code alone must start verification.
        Host.get("/ott/ott.jsp?actionId=sendOTP&msisdn=15550003333");
        OTPVerificationActivity otp = open("15550003333");
        ((EditText) otp.findViewById(R.id.otp_code)).setText(OperatorServer.lastSms.replaceAll("\\D+", ""));
        Host.waitFor(signedIn(), 10);
        // Once credentials are stored the activity finishes itself.
        assertTrue(otp.isFinishing());
        // No captured log line may contain the stored password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_password", "")));
        }
        // Registration follows, seen through MainActivity.lastRegStatus.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.lastRegStatus.startsWith("Regist");
            }
        }, 5);
    }

    @Test
    public void wrongCodeIsRefusedAndSignInStartsAgain() throws Exception {
        // No code was requested for this number, so "1234" is expected to be refused; the refusal
        // toast is awaited for up to ten seconds.
        OTPVerificationActivity otp = open("15550004444");
        ((EditText) otp.findViewById(R.id.otp_code)).setText("1234");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Invalid Otp!".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10);
        // A refused code restarts sign-in and leaves the password preference empty.
        assertEquals(PreferenceDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_password", ""));
    }

    @Test
    public void shortCodeSendsNoRequest() {
        OTPVerificationActivity otp = open("15550005555");
        ((EditText) otp.findViewById(R.id.otp_code)).setText("12");
        otp.findViewById(R.id.validateButton).performClick();
        assertEquals("Please enter 4 digit verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(OperatorServer.received.contains("getCredentials 15550005555"));
    }

    @Test
    public void resendAfterTimerRequestsNewCode() throws Exception {
        OTPVerificationActivity otp = open("15550006666");
        // Forty-six seconds of looper time must make buttonBar visible; its requestSMS button must
        // then make the server log a sendOTP for this number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.buttonBar).getVisibility());
        otp.findViewById(R.id.requestSMS).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return OperatorServer.received.contains("sendOTP 15550006666");
            }
        }, 10);
    }

    @Test
    public void codeFromSmsIsVerified() throws Exception {
        Host.get("/ott/ott.jsp?actionId=sendOTP&msisdn=15550007777");
        OTPVerificationActivity otp = open("15550007777");
        // The server's code message is packed into GSM 7-bit septets and written after the fixed
        // header bytes to form a single PDU.
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(OperatorServer.lastSms);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER from 5555, 7-bit text
        pdu.write(new byte[]{0, 4, 4, (byte) 0x81, 0x55, 0x55, 0, 0, 0x62, 0x21, 0x71, 0x21, 0, 0, 0});
        pdu.write(text);
        // Sent as SMS_RECEIVED in 3gpp format, the PDU must be read by the app, which puts its
        // four-digit code into the field and verifies it without any typing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        Host.waitFor(signedIn(), 10);
        assertEquals(4, ((EditText) otp.findViewById(R.id.otp_code)).getText().length());
    }
}
