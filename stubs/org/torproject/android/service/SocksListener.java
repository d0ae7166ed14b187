// Stand-in for Tor's SOCKS port (Orbot's Tor runs on the phone): a SOCKS5 listener on 127.0.0.1
// that answers CONNECT with success and goes nowhere onward.
package org.torproject.android.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocksListener {

    public static ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Socket sock = server.accept();
                        if (server.isClosed()) {
                            // a connection that raced close() is refused like any later one
                            sock.close();
                            return;
                        }
                        answer(sock);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static void answer(final Socket sock) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(sock.getInputStream());
                    OutputStream out = sock.getOutputStream();
                    // greeting: version, methods; answer "no authentication"
                    in.readUnsignedByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    out.write(new byte[]{5, 0});
                    // CONNECT: version, command, reserved, address type, address, port
                    byte[] request = new byte[4];
                    in.readFully(request);
                    int length = request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte();
                    in.readFully(new byte[length + 2]);
                    out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    out.flush();
                    while (in.read() >= 0) {
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        sock.close();
                    } catch (IOException e) {
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
