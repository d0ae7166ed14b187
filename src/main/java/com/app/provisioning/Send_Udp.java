/*
 * Sends the packet as one datagram and waits up to 15 s for a single reply, which goes to
 * IncomingInformation with its received length. It reuses Send_Tcp's constructor and fields but
 * none of its socket code. Unlike the TCP path, its Timer is created without the socket or the
 * request.
 */
package com.app.provisioning;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import opt.log.OmLogger;

/**
 * Sends one packet over UDP and hands the answer to IncomingInformation; a Timer reports a
 * registration timeout when none has come in 15 seconds.
 */
public class Send_Udp extends Send_Tcp {

    public Send_Udp(byte[] info, String ip, int port, ConfigurationConstants.RequestType type,
                    ConfigurationConstants.ExceptionType exp) {
        super(info, ip, port, type, exp);
    }

    @Override
    public void run() {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(15000);
            Thread timer = new Thread(new Timer());
            timer.start();
            sock.send(new DatagramPacket(info, info.length, InetAddress.getByName(ip), port));
            // The buffer holds 2048 bytes, and a longer reply is cut to that size by
            // DatagramSocket.
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            sock.receive(answer);
            // getData returns the whole 2048-byte array, so the received length passed here limits
            // what is processed. IncomingInformation copies only that many bytes.
            IncomingInformation.processResponse(answer.getData(), answer.getLength(), isBalance);
            timer.interrupt();
        } catch (Exception e) {
            // A timeout or unreachable host is logged, and the Timer is not interrupted.
            OmLogger.logger.error("ng : " + ip + " : " + port + " " + Log.getStackTraceString(e));
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
    }
}
