/*
 * Timer task, set up with a two-second interval, that tears down the signal tunnel. It does so
 * only when the VPN check passes, MainActivity.isFree is true and
 * IncomingInformation.ignoreMoreReq is set. Every exception is swallowed, so a failing check never
 * stops the timer callback.
 */
package com.app.hello_platinum;

import android.content.Context;
import android.util.Log;

import com.app.provisioning.IncomingInformation;

import opt.log.OmLogger;
import opt.timer.TimerInterface;

import org.pjsip.pjsua2.SettingsTunnel;

public class Recurrence  extends TimerInterface {
Context con;
    Recurrence(Context c) {
        this.con = c;
        // 2 * 1000 is 2000, on the same millisecond scale as lastTimeStamp.
        interval = 2 * 1000;
        lastTimeStamp = System.currentTimeMillis();
    }

    public void execute() {
        try{
        if (MainActivity.checkVpnConnectivity(con)) {
            if (MainActivity.isFree) {
                if (IncomingInformation.ignoreMoreReq) {

                    // The teardown runs on its own thread, so execute returns without waiting on
                    // the tunnel call.
                    Thread destroy_signal_tunnel = new Thread() {

                        public void run() {
                            try {
                                SettingsTunnel.destroySignalTunnel();
                            } catch (Exception e) {
                                OmLogger.logger.info(Log.getStackTraceString(e));
                            }

                        }
                    };
                    OmLogger.logger.info("[NETWORK] : About to destroy signal tunnel");
                    destroy_signal_tunnel.start();
                }

            }
        }
    }
    catch (Exception e){


    }
    }
}
