// Stand-in for Orbot's TorService (Tor runs in another app on the phone): only the SOCKS port it
// would report.
package org.torproject.android.service;

import android.os.RemoteException;

public class TorService {

    public static int socksPort = 9050;

    public static int getSOCKSPort() throws RemoteException {
        return socksPort;
    }
}
