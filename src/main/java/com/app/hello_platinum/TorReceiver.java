/*
 * Receives Tor service broadcasts (log lines, bandwidth counts and status changes) and turns each
 * into a message for a handler that tracks the current Tor status. The handler calls updateStatus
 * only when the status first appears or changes, or when a log line is present. updateStatus sets
 * MainActivity.torConnected on bootstrap markers, stores the SOCKS port it parses from a log line,
 * and logs per-status progress. sendDummyProxyPacket separately probes connectivity through the
 * local SOCKS proxy on a background thread and writes the result to the same flag.
 */
package com.app.hello_platinum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import opt.log.OmLogger;

import org.torproject.android.service.TorService;

public class TorReceiver extends BroadcastReceiver {
    /**
     * Message codes for the handler; only the traffic code changes how handleMessage ends.
     */
    private static final int MESSAGE_TRAFFIC_COUNT = 2;
    private static final int STATUS_UPDATE = 1;
    public final String TAG = getClass().getName();
    /**
     * Last status seen, null until the first broadcast that carries one.
     */
    private String torStatus = null;
    private Intent lastStatusIntent;
    private boolean autoStartFromIntent = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String status = intent.getAction();

        // A fresh logger is installed and started on every broadcast before anything else, so
        // OmLogger.logger is set by the time the handler runs.
        MyLogger logger = new MyLogger();
        OmLogger.setLogger(logger);
        OmLogger.setLogLevel(MainActivity.LogLevel_2);
        logger.start();

        logger.info("Intent Action: " + status);

        if (status == null)
            return;

        // Log broadcasts carry their text in msg.obj; every message type also carries the status
        // extra so the handler can detect a change.
        if (status.equals("log")) {
            Message m = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
            String logString = intent.getStringExtra("log");
            m.obj = logString;
            m.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(m);
        } else if (status.equals("bandwidth")) {
            long upload = intent.getLongExtra("up", 0);
            long download = intent.getLongExtra("down", 0);
            long written = intent.getLongExtra("written", 0);
            long read = intent.getLongExtra("read", 0);

            Message m = mStatusUpdateHandler.obtainMessage(MESSAGE_TRAFFIC_COUNT);
            m.getData().putLong("download", download);
            m.getData().putLong("upload", upload);
            m.getData().putLong("readTotal", read);
            m.getData().putLong("writeTotal", written);
            m.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(m);

        } else if (status.equals("org.torproject.android.intent.action.STATUS")) {
            // Kept so updateStatus can write the status back into the most recent status intent.
            lastStatusIntent = intent;
            Message m = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
            m.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(m);
        }

    }

    /**
     * Bound to the looper of the thread that constructs the receiver, so handleMessage runs there
     * after onReceive has queued the message.
     */
    private Handler mStatusUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String status = data.getString("status");
            String logMessage = (String) msg.obj;

            OmLogger.logger.info("Tor Status: " + torStatus);
            OmLogger.logger.info("New Tor Status: " + status);
            OmLogger.logger.info("Log: " + logMessage);

            // A message leads to an update only when its status is the first seen or differs from
            // the stored one, or when it carries log text; e.g. a bandwidth message repeating "ON"
            // has no text and is dropped.
            if (torStatus == null && status != null) {
                torStatus = status;
                updateStatus(logMessage);
            } else if (status != null && (!torStatus.equals(status))) {
                torStatus = status;
                updateStatus(logMessage);
            } else if (logMessage != null) {
                updateStatus(logMessage);
            }

            // Traffic messages stop here; all others are passed to the base Handler.
            switch (msg.what) {
                case MESSAGE_TRAFFIC_COUNT:
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    };

    public void sendDummyProxyPacket() {

        new Thread() {
            @Override
            public void run() {
                int socksport = MainActivity.torSocksPort;
                OmLogger.logger.info("[CARRIER] : Checking connection 127.0.0.1 : " + socksport);
                String socksHost = "127.0.0.1";
                SocketAddress proxyAddr = new InetSocketAddress(socksHost, socksport);
                final Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);

                Socket mayaSocket = new Socket(proxy);

                try {
                    mayaSocket.setSoTimeout(5000);
                } catch (SocketException e1) {
                    OmLogger.logger.info("[CARRIER] : " + Log.getStackTraceString(e1));
                }

                // Success means the proxy completed a connect to this host within 3000 ms; any
                // exception, such as nothing listening on the port, sets the flag to false.
                SocketAddress destination = new InetSocketAddress("www.google.com", 443);

                // Try-with-resources closes both sockets on success and on failure.
                try (mayaSocket; Socket res = new Socket(proxy)) {
                    res.connect(destination, 3000); //ms timeout
                    MainActivity.torConnected = true;
                } catch (Exception e) {
                    OmLogger.logger.info("[CARRIER] Connect Failure");
                    MainActivity.torConnected = false;
                }

            }
        }.start();
    }

    private void updateStatus(String logMessage) {

        // Log text that arrives before any status has been seen is ignored.
        if (torStatus == null) {
            return;
        }

        if (logMessage != null && logMessage.length() > 0) {
            OmLogger.logger.info(logMessage);

            // Any of these markers in a log line counts as Tor being up and sets the shared
            // connected flag.
            if (logMessage.contains("Bootstrapped 100%")
                    || logMessage.contains("found existing Tor process")
                    || logMessage.contains("Tor (1)") ||
                    logMessage.contains("Ignoring start request, already started")) {
                try {


                    MainActivity.torConnected = true;
                    OmLogger.logger.info("" + TorService.getSOCKSPort());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            try {

                // A line such as "SOCKS_PORT:9050" splits into "SOCKS_PORT" and "9050", giving
                // port 9050, which is kept in MainActivity and saved as a string under
                // storeTorPort; a missing colon or a non-numeric part throws, is caught, and
                // leaves the port unchanged.
                if (logMessage.contains("SOCKS_PORT")) {
                    String[] msg = logMessage.split(":");
                    MainActivity.torSocksPort = Integer.parseInt(msg[1]);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("storeTorPort", msg[1]);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The rest only logs progress for the current status, except for the one-time preference
        // write when the status is ON.
        if ("ON".equals(torStatus)) {

            if (logMessage != null) {
                if (logMessage.contains("NOTICE")) {
                    OmLogger.logger.info("Message is NULL.");

                    if (logMessage.contains("Bootstrapped 100%")) {
                        OmLogger.logger.info("Finally BootStrap Done.");

                    }
                }
            } else if (logMessage == null) {
                OmLogger.logger.info("status_activated");
            }
            // connect_first_time defaults to true, so the first ON status writes false once and
            // later ones skip the write.
            if (MainActivity.mPrefs.getBoolean("connect_first_time", true)) {
                SharedPreferences.Editor editor = MainActivity.mPrefs.edit();
                editor.putBoolean("connect_first_time", false);
                editor.commit();
                OmLogger.logger.info("Connect First Time.");
            }

            if (autoStartFromIntent) {
                autoStartFromIntent = false;

                lastStatusIntent.putExtra("org.torproject.android.intent.extra.STATUS", torStatus);

                OmLogger.logger.info("autoStartFromIntent finish");
            }
        } else if ("STARTING".equals(torStatus)) {

            if (logMessage != null) {
                if (logMessage.contains("Bootstrapped")) {
                    OmLogger.logger.info(logMessage);
                }
            } else if (logMessage == null) {
                OmLogger.logger.info("Orbot Starting");
            }

        } else if ("STOPPING".equals(torStatus)) {
            if (logMessage != null) {
                if (logMessage.contains("NOTICE")) {
                    OmLogger.logger.info(logMessage);
                }
            }
        } else if ("OFF".equals(torStatus)) {
            if (logMessage != null) {

                OmLogger.logger.info(logMessage);
            } else if (logMessage == null) {
                OmLogger.logger.info("Orbot Starting");
            }
        }

    }

}
