/*
 * Runs as a one-shot watchdog that waits and then decides whether a provisioning exchange must be
 * retried or reported as timed out. With a socket it waits 10 seconds and, unless
 * IncomingInformation.ignoreMoreReq is set, asks the TCP, SSL or HTTP sender chosen by index to
 * recover: posting message 14, repeating the DNS request or repeating the provisioning request.
 * Without a socket it waits 15 seconds, raises the static timeOut flag and posts message 13 to
 * MainActivity.handler_. A static counter caps how many socket retries all instances together can
 * trigger.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.hello_platinum.MainActivity;

import java.net.Socket;

import opt.log.OmLogger;

public class Timer implements Runnable {
     Socket sock=null;
     int index;
     Send_Tcp tcp;
     Send_SSL ssl;
    Send_Http http;
     /**
      * Shared by every Timer instance and not reset anywhere in this class, so the retry cap
      * counts across all transports.
      */
     static int counter=0;

    // Set once the 15 second wait without a socket has elapsed
    public static boolean timeOut =false;
    public Timer()
    {

    }
    /**
     * The index picks which sender the object is cast to: 2 is Send_Tcp, 3 is Send_SSL, 4 is
     * Send_Http; any other index stores no sender and later only hits the default log.
     */
    public Timer(Socket sock,Object object, int index)
    {
        this.sock=sock;
        if(index==2) {
            tcp=(Send_Tcp)object;
        }
        else if(index==3) {
            ssl=(Send_SSL)object;
        }
        else if(index==4)  {
            this.http=(Send_Http)object;
        }
        this.index=index;

    }
    public void run()
    {

        // A null socket, including the no-argument constructor, takes the 15-second timeout path
        // below instead of the retry path.
        if(this.sock!= null) {

            try {
                Thread.sleep(10000);
                if (!IncomingInformation.ignoreMoreReq) {
                    // The counter grows only when requests are not being ignored; the firing that
                    // makes it 81 returns without retrying, so at most 80 retries run across all
                    // timers.
                    counter++;
                    if (counter > 80) {

                        return;
                    }

                    switch (index) {
                        case 2:
                            OmLogger.logger.info("Tcp index in timer ");
                            // A sender that has already finished its balance step needs no retry,
                            // so the timer stops here; the same check is repeated for the SSL and
                            // HTTP cases.
                            if (tcp.isBalance) {
                                return;
                            }
                            // Senders flagged with isBsRequest are not retried directly; message
                            // 14 is posted to the UI handler instead.
                            if (tcp.isBsRequest) {
                                Message.obtain(MainActivity.handler_, 14).sendToTarget();
                            } else if (tcp.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                new Transport_Type().sendDnsRequest(tcp.info);
                            } else {
                                // Transport_Type.updateDetails selects which provisioning request
                                // variant is resent.
                                if (Transport_Type.updateDetails == true)
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(tcp.info);
                                else
                                    new Transport_Type().sendProvisioningRequest(tcp.info);
                            }

                            break;
                        case 3:
                            OmLogger.logger.info("Ssl index in timer ");
                            if (ssl.isBalance) {
                                return;
                            }
                            if (ssl.isBsRequest) {
                                Message.obtain(MainActivity.handler_, 14).sendToTarget();
                            } else if (ssl.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                new Transport_Type().sendDnsRequest(ssl.info);
                            } else {
                                if (Transport_Type.updateDetails == true)
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(ssl.info);
                                else
                                    new Transport_Type().sendProvisioningRequest(ssl.info);
                            }

                            break;
                        case 4:
                            OmLogger.logger.info("Http index in timer ");
                            if (http.isBalance) {
                                return;
                            }
                            if (http.isBsRequest) {
                                Message.obtain(MainActivity.handler_, 14).sendToTarget();
                            } else if (this.http.exp == ConfigurationConstants.ExceptionType.DNS_EX) {
                                new Transport_Type().sendDnsRequest(http.info);
                            } else {
                                if (Transport_Type.updateDetails == true)
                                    new Transport_Type().sendProvisioningRequestFromDetailsElse(http.info);
                                else
                                    new Transport_Type().sendProvisioningRequest(http.info);
                            }

                            break;
                        // Reached for any index besides 2, 3 and 4, where no sender was stored;
                        // only a log line is written.
                        default:
                            OmLogger.logger.info("Invalid index in timer " + index);
                            break;
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                OmLogger.logger.error("ng : Socket closing"+Log.getStackTraceString(e));
            }

        }
        else
        {
            try {
                Thread.sleep(15000);
                // The flag is set only after an uninterrupted 15-second wait.
                timeOut=true;
            } catch (InterruptedException e) {
                // An interrupted wait still reports the timeout through message 13 but returns
                // without setting timeOut.
                if(!IncomingInformation.ignoreMoreReq){
                    OmLogger.logger.info("ng : Timer");
                    Message.obtain(MainActivity.handler_, 13).sendToTarget();
                }
                e.printStackTrace();
                return;

            }
            // After a full wait, message 13 is posted unless requests are being ignored.
            if(!IncomingInformation.ignoreMoreReq){
                OmLogger.logger.info("ng : Timer 2");
                Message.obtain(MainActivity.handler_, 13).sendToTarget();
            }
        }
    }
}
