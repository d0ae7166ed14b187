/*
 * Builds the binary request packets for the sign-up, password-by-call and password-verification
 * exchanges. Each builder starts a fresh message of its type in one shared 2048-byte buffer
 * through PacketStructure, appends one attribute per argument under the numeric codes declared
 * here, then reads the finished length from the header and returns just that many bytes. A null
 * argument that is checked logs a message and yields null instead of a packet.
 */
package com.app.provisioning;

import java.util.Arrays;

import opt.log.OmLogger;

public class SukGetPass {
    PacketStructure packet_structure= new PacketStructure();
    public static final int MESSAGE_TYPE_SIGNUP = 1;
    public static final int MESSAGE_TYPE_PASSWORD_BY_CALL =     2;
    public static final int MESSAGE_TYPE_PASSWORD_VERIFICATION = 3;
    public static final int PHONE_NUMBER =                     1;
    public static final int OPERATOR_CODE =                     4;
    public static final int PASSWORD_NONCE =                    5;
    public static final int RESPONSE =                          6;
    /**
     * Scratch buffer reused by every builder on this instance, so two calls must not overlap;
     * callers get a copy, not this array.
     */
    byte[] msg = new byte[2048];

    public byte[] createPinRequestMessage(String phoneNumber,String operatorCode){

        packet_structure.prepareMessage(msg,MESSAGE_TYPE_SIGNUP);
        if(phoneNumber != null) {
            packet_structure.addAttribute(PHONE_NUMBER, phoneNumber.getBytes(), msg);
            packet_structure.addAttribute(OPERATOR_CODE, operatorCode.getBytes(), msg);
            // The message length sits as a two-byte value at offset 2, so only the used prefix is
            // copied out; for example, a length of 30 returns bytes 0 to 29.
            int length = packet_structure.twoByteToInt(msg, 2);
            return Arrays.copyOfRange(msg, 0, length);
        }else {
            OmLogger.logger.info("Opcode Value stored NULL.\n");
            return null;
        }
    }

    public byte[] createPasswordByCall(String phoneNumber){
        packet_structure.prepareMessage(msg,MESSAGE_TYPE_PASSWORD_BY_CALL);
        if (phoneNumber!=null){
            packet_structure.addAttribute(PHONE_NUMBER, phoneNumber.getBytes(), msg);
            int length = packet_structure.twoByteToInt(msg, 2);
            return Arrays.copyOfRange(msg, 0, length);
        }else {
            OmLogger.logger.info("PHONE_NUMBER Value stored NULL.\n");
            return null;
        }
    }


    /**
     * Attributes go in the order phone number, response, nonce, and the first null among them
     * aborts the build with null.
     */
    public byte[] createPasswordVerification(String phoneNumber,String response, String passwordNonce){
        packet_structure.prepareMessage(msg, MESSAGE_TYPE_PASSWORD_VERIFICATION);
        if (phoneNumber!=null) {
            packet_structure.addAttribute(PHONE_NUMBER, phoneNumber.getBytes(), msg);
            if(response!=null) {
                packet_structure.addAttribute(RESPONSE, response.getBytes(), msg);
                if(passwordNonce!=null){
                    packet_structure.addAttribute(PASSWORD_NONCE, passwordNonce.getBytes(), msg);
                } else {
                    OmLogger.logger.info("PASSWORD_NONCE Value stored NULL.\n");
                    return null;
                }
            } else {
                OmLogger.logger.info("RESPONSE Value stored NULL.\n");
                return null;
            }
        } else {
            OmLogger.logger.info("PHONE_NUMBER Value stored NULL.\n");
            return null;
        }
        // The length is read only after all three attributes have been added, so it covers the
        // full packet.
        int length = packet_structure.twoByteToInt(msg, 2);
        return Arrays.copyOfRange(msg, 0, length);
    }

}
