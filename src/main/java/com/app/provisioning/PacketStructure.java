package com.app.provisioning;

/**
 * TLV packets, big-endian: [type:2][length:2][attributes], the length counting the whole packet
 * with its 4-byte header; each attribute is [type:2][len:2][value].
 */
public class PacketStructure {

    public void prepareMessage(byte[] msg, int type) {
        intToTwoByte(type, msg, 0);
        intToTwoByte(4, msg, 2);
    }

    public void addAttribute(int type, byte[] value, byte[] msg) {
        int length = twoByteToInt(msg, 2);
        intToTwoByte(type, msg, length);
        intToTwoByte(value.length, msg, length + 2);
        System.arraycopy(value, 0, msg, length + 4, value.length);
        intToTwoByte(length + 4 + value.length, msg, 2);
    }

    public int twoByteToInt(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    void intToTwoByte(int value, byte[] buf, int off) {
        buf[off] = (byte) (value >> 8);
        buf[off + 1] = (byte) value;
    }
}
