/*
 * Keeps Send_Tcp's connect, timer and hand-off, and changes only how the packet is written and
 * read. write wraps the packet in a minimal POST with Host and Content-Length. read scans the
 * response headers for Content-Length and the base64 marker, then reads exactly that many body
 * bytes. The request and response encodings are separate: the response is decoded only when it
 * carries the base64 header itself.
 */
package com.app.provisioning;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Send_Tcp as an HTTP POST on the socket; with encoding 1 the packet travels in base64.
 */
public class Send_Http extends Send_Tcp {

    static final String BASE64_HEADER = "Content-Transfer-Encoding: base64";
    int encodingVal;

    public Send_Http(byte[] info, String ip, int port, ConfigurationConstants.RequestType type,
                     ConfigurationConstants.ExceptionType exp) {
        super(info, ip, port, type, exp);
        timerIndex = 4;
    }

    public void setEncodingVal(int encodingVal) {
        this.encodingVal = encodingVal;
    }

    @Override
    void write(OutputStream out) throws IOException {
        // Content-Length counts the bytes actually sent. For example a 10-byte packet becomes 16
        // base64 characters and is sent as Content-Length: 16.
        byte[] body = encodingVal == 1 ? Base64.encode(info, Base64.NO_WRAP) : info;
        String head = "POST / HTTP/1.1\r\nHost: " + ip + ":" + port + "\r\n"
                + (encodingVal == 1 ? BASE64_HEADER + "\r\n" : "")
                + "Content-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes());
        out.write(body);
        out.flush();
    }

    @Override
    byte[] read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int length = 0;
        boolean base64 = false;
        String line;
        // Headers end at the first empty line. The status line goes through this loop like any
        // header and is not parsed. substring(15) drops the 15 characters of "content-length:".
        // Without that header, length stays 0 and the body is empty. The base64 header must match
        // in full, ignoring only case.
        while (!(line = readLine(din)).isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.equalsIgnoreCase(BASE64_HEADER)) {
                base64 = true;
            }
        }
        byte[] body = new byte[length];
        din.readFully(body);
        return base64 ? Base64.decode(body, Base64.NO_WRAP) : body;
    }

    /**
     * Reads byte by byte up to LF and drops CR, so both CRLF and bare LF endings work. End of
     * stream before a LF throws. The bytes become a String in the default charset.
     */
    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString();
    }
}
