/*
 * Send_Tcp with createSocket returning an unconnected TLS socket from the platform default
 * factory. Send_Tcp.run then connects it, and the TLS handshake happens on the first write or
 * read. Its Timer gets index 3.
 */
package com.app.provisioning;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Send_Tcp over TLS, with the default SSLSocketFactory.
 */
public class Send_SSL extends Send_Tcp {

    public Send_SSL(byte[] info, String ip, int port, ConfigurationConstants.RequestType type,
                    ConfigurationConstants.ExceptionType exp) {
        super(info, ip, port, type, exp);
        timerIndex = 3;
    }

    @Override
    Socket createSocket() throws IOException {
        return SSLSocketFactory.getDefault().createSocket();
    }
}
