/*
 * Builds a one-question DNS query by hand, sends it over UDP to the named server on port 53, and
 * turns the reply with the same ID into a DNSHeader. DnsQuery writes the 12-byte header and the
 * question, then waits for the reply. parse walks the question and answer sections of that reply,
 * and skipName steps over each owner name. Any failure ends as null, including a 3-second receive
 * timeout or a reply that runs past its end.
 */
package com.app.dnsClass;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Asks one DNS server over UDP port 53.
 */
public class DnsClientJava {

    /**
     * The answer to a query of the given type (1 A, 28 AAAA) for host, or null when the server
     * does not answer.
     */
    public DNSHeader DnsQuery(String host, byte type, String server) {
        DatagramSocket sock = null;
        try {
            // The ID is a random 16-bit value. Datagrams whose first two bytes differ from it are
            // skipped below, so a stray packet on the socket is not taken as the answer.
            int id = new Random().nextInt(0x10000);
            ByteArrayOutputStream query = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(query);
            // header: id, recursion desired, one question
            out.writeShort(id);
            out.writeShort(0x0100);
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            // Each dot-separated label is written as a length byte followed by its bytes. For
            // example "a.bc" becomes 1 'a' 2 'b' 'c' and then the 0 terminator. writeByte keeps
            // only the low 8 bits of the length.
            for (String label : host.split("\\.")) {
                out.writeByte(label.length());
                out.writeBytes(label);
            }
            out.writeByte(0);
            // The mask turns the signed byte into 0 to 255, so 28 stays 28 and a negative byte
            // cannot sign-extend into the field.
            out.writeShort(type & 0xFF);
            out.writeShort(1);

            sock = new DatagramSocket();
            sock.setSoTimeout(3000);
            sock.send(new DatagramPacket(query.toByteArray(), query.size(), InetAddress.getByName(server), 53));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            // Each datagram that does not match is dropped and receive blocks again. Every wait is
            // bounded by the 3000 ms timeout, whose exception falls into the catch and gives null.
            do {
                sock.receive(answer);
            } while (ByteBuffer.wrap(answer.getData()).getShort(0) != (short) id);
            // The buffer is limited to the received length, so reading past the datagram throws
            // instead of reading stale bytes left in the 1500-byte array.
            return parse(ByteBuffer.wrap(answer.getData(), 0, answer.getLength()), type & 0xFF);
        } catch (Exception e) {
            return null;
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
    }

    private DNSHeader parse(ByteBuffer buf, int type) {
        DNSHeader header = new DNSHeader();
        // The question and answer counts are read as unsigned values at absolute offsets 4 and 6.
        // Questions are then skipped from offset 12, each with its 4 bytes of type and class.
        int questions = buf.getShort(4) & 0xFFFF;
        int answers = buf.getShort(6) & 0xFFFF;
        buf.position(12);
        for (int i = 0; i < questions; i++) {
            skipName(buf);
            buf.position(buf.position() + 4);
        }
        for (int i = 0; i < answers; i++) {
            skipName(buf);
            // After the name come type (2 bytes), class and TTL (the 6 skipped bytes), and a
            // 2-byte rdata length. Records of another type, such as a CNAME ahead of an A record,
            // are read past but not kept.
            int recordType = buf.getShort() & 0xFFFF;
            buf.position(buf.position() + 6);
            byte[] data = new byte[buf.getShort() & 0xFFFF];
            buf.get(data);
            if (recordType == type) {
                header.ANRecord.add(new DNSRecord(data));
            }
        }
        return header;
    }

    /**
     * A zero byte ends the name. A byte with both top bits set is a compression pointer: its
     * second byte is consumed and the name ends there, without following the pointer. Any other
     * value is a label length that is skipped.
     */
    private void skipName(ByteBuffer buf) {
        while (true) {
            int len = buf.get() & 0xFF;
            if (len == 0) {
                return;
            }
            if ((len & 0xC0) == 0xC0) {
                buf.get();
                return;
            }
            buf.position(buf.position() + len);
        }
    }
}
