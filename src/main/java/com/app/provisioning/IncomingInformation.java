/*
 * Entry point for every answer read by Send_Tcp, Send_Http, Send_SSL and Send_Udp. Balance answers
 * only set the balance string. Other answers mark the request as answered, keep a copy in
 * Transport_Type.provInfo and go to ResponseSuk by message type. Every call ends by refreshing the
 * status line on the main screen.
 */
package com.app.provisioning;

import com.app.hello_platinum.MainActivity;

import java.util.Arrays;

import opt.log.OmLogger;

/**
 * Takes each answer of the provisioning servers.
 */
public class IncomingInformation {

    public static boolean ignoreMoreReq;
    public static boolean stopBalanceRequest;
    public static boolean isBsEnabled;
    public static String balance;

    /**
     * Prints each byte as two lowercase hex digits and a space. len must not exceed data.length.
     */
    public static String printHexDump(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x ", data[i]));
        }
        return sb.toString();
    }

    static void processResponse(byte[] packet, int len, boolean isBalance) {
        OmLogger.logger.info("Answer received: " + printHexDump(packet, len));
        PacketStructure packetStructure = new PacketStructure();
        // The first two bytes are the message type, read as an unsigned big-endian value.
        int type = packetStructure.twoByteToInt(packet, 0);
        if (isBalance) {
            // A balance answer is type 8 whose first attribute, at offset 4, is type 7. Its length
            // is at offset 6 and its value starts at 8. For example 00 08 00 0a 00 07 00 02 31 32
            // gives "12".
            if (type == Information.MESSAGE_TYPE_BALANCE_RESPONSE && len > 8
                    && packetStructure.twoByteToInt(packet, 4) == Information.BALANCE) {
                balance = new String(packet, 8, packetStructure.twoByteToInt(packet, 6));
            }
        } else {
            // the first answer stops the retries
            ignoreMoreReq = true;
            // The copy trims the receive buffer to len, so provInfo holds only this answer.
            Transport_Type.provInfo = Arrays.copyOf(packet, len);
            if (type == ResponseSuk.SIGN_UP_REQUEST_STATUS) {
                // The nonce is cleared first so the status reflects only this answer. It reads
                // "Registered" only if processPinGenerationResponse set a new nonce.
                ResponseSuk.nonce = null;
                new ResponseSuk().processPinGenerationResponse(packet, len);
                MainActivity.lastRegStatus = ResponseSuk.nonce != null ? "Registered" : "Not registered";
            } else if (type == ResponseSuk.SIGN_UP_STATUS) {
                new ResponseSuk().processPasswordVerification(packet, len);
            }
        }
        MainActivity.updateRegistrationStatus();
    }
}
