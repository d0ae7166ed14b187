/*
 * Brings up the local server and DNS, signs in a fixed number and starts MainActivity, then waits
 * up to thirty seconds for a Registered status. It then prints the status and one line per tab
 * with the fragment's class, marking the selected tab. Nothing is asserted apart from the wait,
 * which fails the run on timeout.
 */
package com.app.hello_platinum;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a signed-in user, with the stand-ins of stubs/ running, and prints its main
 * screen (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start("127.0.0.1");
        Host.signIn("15550000000");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final TextView status = main.findViewById(R.id.status);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().startsWith("Registered");
            }
        }, 30);
        System.out.println("Status: " + status.getText());
        TabFragment tabs = (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The tab count comes from the static layout, while the fragments come from this
        // activity's container.
        for (int i = 0; i < TabFragment.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = TabFragment.tabLayout.getTabAt(i);
            System.out.println("Tab " + i + ": " + tabs.registeredFragments.get(i).getClass().getSimpleName()
                    + (tab.isSelected() ? " (selected)" : ""));
        }
    }
}
