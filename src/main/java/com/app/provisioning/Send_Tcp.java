/*
 * Base for all the provisioning transports. run creates the socket and starts a Timer thread given
 * the socket, this request and timerIndex. It then connects, writes, reads one answer, passes it
 * to IncomingInformation and interrupts the Timer. Send_SSL overrides createSocket, Send_Http
 * overrides write and read, and Send_Udp replaces run altogether. Failures are logged, and the
 * socket is closed in every case.
 */
package com.app.provisioning;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import opt.log.OmLogger;

/**
 * Sends one packet over TCP and hands the answer to IncomingInformation; a Timer started on the
 * socket retries unless an answer has come in 10 seconds.
 */
public class Send_Tcp implements Runnable {

    byte[] info;
    String ip;
    int port;
    ConfigurationConstants.RequestType type;
    ConfigurationConstants.ExceptionType exp;
    boolean isBalance;
    boolean isBsRequest;
    /**
     * timerIndex is 2 here, 3 in Send_SSL and 4 in Send_Http. It is passed unchanged to the Timer.
     */
    int timerIndex = 2;

    public Send_Tcp(byte[] info, String ip, int port, ConfigurationConstants.RequestType type,
                    ConfigurationConstants.ExceptionType exp) {
        this.info = info;
        this.ip = ip;
        this.port = port;
        this.type = type;
        this.exp = exp;
    }

    Socket createSocket() throws IOException {
        return new Socket();
    }

    void write(OutputStream out) throws IOException {
        out.write(info);
        out.flush();
    }

    /**
     * The 4-byte header is read first. Its length field at offset 2 counts the whole packet, so
     * the array grows to that size and the rest is read into it; for example a length of 0x0010
     * reads 12 more bytes. A length below 4 is raised to 4, so the second read never has a
     * negative count. readFully throws EOFException if the stream ends early.
     */
    byte[] read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] packet = new byte[4];
        din.readFully(packet);
        packet = Arrays.copyOf(packet, Math.max(4, new PacketStructure().twoByteToInt(packet, 2)));
        din.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    public void run() {
        Socket sock = null;
        try {
            sock = createSocket();
            Thread timer = new Thread(new Timer(sock, this, timerIndex));
            timer.start();
            // The Timer starts before connect, so a connect that hangs still runs against it.
            // Connect waits at most 5 s, and each read at most 15 s.
            sock.connect(new InetSocketAddress(ip, port), 5000);
            sock.setSoTimeout(15000);
            OmLogger.logger.info("Sending " + type + " to " + ip + " : " + port);
            write(sock.getOutputStream());
            byte[] answer = read(sock.getInputStream());
            IncomingInformation.processResponse(answer, answer.length, isBalance);
            // answered: no retry
            timer.interrupt();
        } catch (Exception e) {
            // On failure the Timer is not interrupted and is left running.
            OmLogger.logger.error("ng : " + ip + " : " + port + " " + Log.getStackTraceString(e));
        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
