/*
 * Builds a balance request, a type 7 packet holding the username as one phone-number attribute. It
 * sends it over TCP on its own thread to the stored provisioning address, marked so the answer is
 * read as a balance. Setting stopBalanceRequest turns this off.
 */
package com.app.provisioning;

import com.app.hello_platinum.MainActivity;

/**
 * Asks the provisioning server for the user's balance.
 */
public class Information {

    public static final int MESSAGE_TYPE_BALANCE_REQUEST = 7;
    public static final int MESSAGE_TYPE_BALANCE_RESPONSE = 8;
    public static final int BALANCE = 7;

    public void sendBalanceRequest() {
        if (IncomingInformation.stopBalanceRequest) {
            return;
        }
        PacketStructure packet_structure = new PacketStructure();
        String username = MainActivity.sharedpreferences.getString("pref_key_username", "");
        byte[] user = username.getBytes();
        // The 8 extra bytes are the 4-byte packet header plus the 4-byte attribute header. For
        // example a 10-byte username gives an 18-byte packet whose length field is 18.
        byte[] msg = new byte[8 + user.length];
        packet_structure.prepareMessage(msg, MESSAGE_TYPE_BALANCE_REQUEST);
        packet_structure.addAttribute(SukGetPass.PHONE_NUMBER, user, msg);
        Send_Tcp balance_tcp = new Send_Tcp(msg, Transport_Type.storedAddress(), Transport_Type.PROVISIONING_PORT,
                ConfigurationConstants.RequestType.BALANCE,
                ConfigurationConstants.ExceptionType.NO_DNS_EX);
        // With this flag, IncomingInformation reads the answer as a balance and leaves
        // provisioning state alone.
        balance_tcp.isBalance = true;
        new Thread(balance_tcp).start();
    }
}
