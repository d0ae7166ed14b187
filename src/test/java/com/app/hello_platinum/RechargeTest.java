/*
 * Tests card entry in RechargeActivity. A known card recharges, and once the screen closes the
 * main status shows the new balance. An unknown card fails, empty or spaced input is refused
 * before any request, and with no active network a snackbar appears. recharge types the card
 * number and presses the button, then returns the activity so callers can wait on its views.
 * Outcomes are read from the latest toast through toast.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import backend.OperatorServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
    }

    /**
     * Matches the latest toast exactly, trailing spaces included, as in "Recharge Successful ".
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private RechargeActivity recharge(ActivityController<RechargeActivity> controller, String card) {
        RechargeActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.card_number)).setText(card);
        activity.findViewById(R.id.recharge).performClick();
        return activity;
    }

    @Test
    public void validCardRechargesAndLeavingShowsBalance() throws Exception {
        // Credentials are stored before MainActivity starts, and the test waits for full
        // registration before recharging.
        Host.signIn("15550008888");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Registered".equals(MainActivity.lastRegStatus);
            }
        }, 15);
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        recharge(controller, "5555666677778888");
        Host.waitFor(toast("Recharge Successful "), 10);
        // Taking the recharge screen through pause, stop and destroy must lead the main status to
        // end with the balance after this card.
        controller.pause().stop().destroy();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.status)).getText().toString().endsWith("Balance: 25.00");
            }
        }, 10);
    }

    @Test
    public void unknownCardFails() throws Exception {
        // The failure path needs no MainActivity or registration; stored credentials alone are
        // enough.
        Host.signIn("15550009999");
        recharge(Robolectric.buildActivity(RechargeActivity.class).setup(), "0000111122223333");
        Host.waitFor(toast("Recharge Failed"), 10);
    }

    @Test
    public void emptyOrSpacedCardIsRefusedWithoutRequest() {
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        // The server's request count is read first, so a request from either refused input would
        // change it.
        int requests = OperatorServer.received.size();
        recharge(controller, "");
        assertEquals("Card Number can't be empty", ShadowToast.getTextOfLatestToast());
        recharge(controller, "1111 2222");
        assertEquals("Space not allowed in Card Number", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, OperatorServer.received.size());
    }

    @Test
    public void noNetworkShowsSnackbar() throws Exception {
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline. The snackbar text,
        // leading space included, is polled because it appears only after the click is handled.
        shadowOf(cm).setActiveNetworkInfo(null);
        final RechargeActivity activity = recharge(controller, "1111222233334444");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
                return text != null && text.getText().toString().equals(" No Internet Connection");
            }
        }, 5);
    }
}
