/*
 * Drives MainActivity under Robolectric against the local server and DNS that Host.start brings up
 * before every test. The tests cover the sign-in prompt on a first launch, the options menu,
 * registration after a stored-credentials message and tunnel teardown, which happens only when a
 * VPN network is present. The state these checks read is static (TabFragment, MainActivity and
 * SettingsTunnel fields), so the tunnel test compares against a counter value it reads at its own
 * start.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
    }

    @Test
    public void withoutCredentialsShowsTabsAndSignInLeadsToOtpScreen() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The tab count is polled while the main looper runs, for up to five seconds, instead of
        // being asserted at once after setup.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TabFragment.tabLayout.getTabCount() == 3;
            }
        }, 5);
        // Without credentials the pager opens on the middle tab (index 1), and tab 0 carries an
        // icon.
        assertEquals(1, TabFragment.viewPager.getCurrentItem());
        assertTrue(TabFragment.tabLayout.getTabAt(0).getIcon() != null);

        // With no stored credentials the activity starts PreferenceDialog itself. The intent is
        // popped from the application's started-activity queue and used to build a real dialog
        // activity.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferenceDialog.class.getName(), prompt.getComponent().getClassName());
        PreferenceDialog dialog = Robolectric.buildActivity(PreferenceDialog.class, prompt).setup().get();
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("15550001111");
        // Pressing OK with a typed number must pass that number on to OTPVerificationActivity in
        // the USERNAME extra.
        dialog.findViewById(R.id.ok).performClick();
        Intent otp = shadowOf(dialog).getNextStartedActivity();
        assertEquals(OTPVerificationActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("15550001111", otp.getStringExtra("USERNAME"));
    }

    @Test
    public void menuOpensSettingsAndRecharge() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // getNextStartedActivity pops the queue, so the second assertion sees only the recharge
        // launch.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_recharge);
        assertEquals(RechargeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedCredentialsMessageStartsRegistration() throws Exception {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Credentials are stored after the activity is already up. Message 98 sent to the static
        // handler is what must make it pick them up and start registering, shown by a status
        // beginning with "Regist".
        Host.signIn("15550002222");
        Message.obtain(MainActivity.handler_, 98).sendToTarget();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.status)).getText().toString().startsWith("Regist");
            }
        }, 5);
    }

    @Test
    public void recurrenceDestroysTunnelOnlyWhileVpnIsUp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both static flags are set before the clock advances. With no VPN network, three seconds
        // of looper time and a short real sleep must leave the destroy counter unchanged.
        IncomingInformation.ignoreMoreReq = true;
        MainActivity.isFree = true;
        int before = SettingsTunnel.destroyed;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(300);
        assertEquals(before, SettingsTunnel.destroyed);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Adding a connected TYPE_VPN network changes the case: after the same wait the counter
        // must have grown.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(42), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(300);
        assertTrue(SettingsTunnel.destroyed > before);
        // Destroying the controller takes the activity through onDestroy at the end of the test.
        controller.destroy();
    }
}
