package com.app.provisioning;

import android.preference.PreferenceManager;

import com.app.hello_platinum.MainActivity;

public class Transport_Type {

    // the last answer of the provisioning servers
    public static byte[] provInfo;
    public static boolean updateDetails;

    public static final int PROVISIONING_PORT = 53000;

    public void sendDnsRequest(byte[] info) {
        new Thread(new Resolver(info)).start();
    }

    /**
     * Sends to the first address that the last resolution stored.
     */
    public void sendProvisioningRequest(byte[] info) {
        Send_Tcp register_tcp = new Send_Tcp(info, storedAddress(), PROVISIONING_PORT,
                ConfigurationConstants.RequestType.PROV,
                ConfigurationConstants.ExceptionType.NO_DNS_EX);
        new Thread(register_tcp).start();
    }

    /**
     * With details from an earlier answer, sends to the stored address; else resolves again.
     */
    public void sendProvisioningRequestFromDetailsElse(byte[] info) {
        if (provInfo != null && !"".equals(storedAddress())) {
            sendProvisioningRequest(info);
        } else {
            sendDnsRequest(info);
        }
    }

    static String storedAddress() {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv)
                .getString(MainActivity.storeDnIp, "").split(";")[0];
    }
}
