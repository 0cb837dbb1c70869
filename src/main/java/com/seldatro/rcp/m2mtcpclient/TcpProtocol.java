/*
 * Encodes and decodes frames of the form START, stuffed body, END. The body is an 8-byte device id
 * and a 2-byte command, both little-endian, then the payload, then a little-endian CRC16 of
 * everything before it. encode builds the body, appends the CRC, escapes it and adds the markers.
 * decode receives the bytes found between the markers, removes the escaping, checks the CRC and
 * splits the fields.
 */
package com.seldatro.rcp.m2mtcpclient;

import com.seldatro.rcp.crc.Crc16;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TcpProtocol {

    public static final byte START_BYTE = (byte)0xAB;
    public static final byte END_BYTE = (byte)0xCD;
    public static final byte STUFFING_BYTE = (byte)0xEF;

    public static TcpMessage decode(List<Byte> rawData) {
        List<Byte> inData = unstuff(rawData);
        // 12 bytes is the smallest frame: 8 for the id, 2 for the command and 2 for the CRC, with
        // an empty payload.
        if (inData.size() < 12) {
            return null;
        }
        // The CRC is stored low byte first; trailing bytes 0x34 0x12 give 0x1234.
        final int crc1 = (inData.get(inData.size() - 1) & 0xFF) << 8 | inData.get(inData.size() - 2) & 0xFF;
        inData = inData.subList(0, inData.size() - 2);
        final int crc2 = Crc16.crc16Block(inData);
        TcpMessage message = null;
        if (crc1 == crc2){
            final long deviceId = ((long)inData.get(7) & 0xFF) << 56 | ((long)inData.get(6) & 0xFF) << 48
                    | ((long)inData.get(5) & 0xFF) << 40 | ((long)inData.get(4) & 0xFF) << 32
                    | ((long)inData.get(3) & 0xFF) << 24 | ((long)inData.get(2) & 0xFF) << 16
                    | ((long)inData.get(1) & 0xFF) << 8 | (long)inData.get(0) & 0xFF;
            final short command = (short)((inData.get(9) & 0xFF) << 8 | inData.get(8) & 0xFF);
            // Everything after the 10 header bytes, with the CRC already removed, is the payload.
            inData = inData.subList(10, inData.size());
            message = new TcpMessage(deviceId, command, ArrayUtils.toPrimitive(inData.toArray(new Byte[inData.size()])));
        }
        return message;       
    }
    
    public static byte[] encode(TcpMessage message) {
        final List<Byte> outData = new ArrayList<>();
        final byte[] deviceId = new byte[] {(byte)(message.getDeviceId() & 0xFF), (byte)((message.getDeviceId() >> 8) & 0xFF),
                (byte)((message.getDeviceId() >> 16) & 0xFF), (byte)((message.getDeviceId() >> 24) & 0xFF),
                (byte)((message.getDeviceId() >> 32) & 0xFF), (byte)((message.getDeviceId() >> 40) & 0xFF),
                (byte)((message.getDeviceId() >> 48) & 0xFF), (byte)((message.getDeviceId() >> 56) & 0xFF)};
        final byte[] command = new byte[] {(byte)(message.getCommand() & 0xFF), (byte)((message.getCommand() >> 8) & 0xFF)};
        
        for (byte b : deviceId) {
            outData.add(b);
        }
        for (byte b : command) {
            outData.add(b);
        }
        for (byte b : message.getData()) {
            outData.add(b);
        }
        // The CRC is taken before stuffing, so the escape bytes are not covered by it.
        final int crc = Crc16.crc16Block(outData);
        outData.add((byte)(crc & 0xFF));
        outData.add((byte)((crc >> 8) & 0xFF));
        List<Byte> res = stuff(outData);
        // Markers are added after stuffing, so they are the only unescaped START and END bytes in
        // the frame.
        res.add(0, START_BYTE);
        res.add(END_BYTE);
        return ArrayUtils.toPrimitive(res.toArray(new Byte[res.size()]));
    }
    
    /* Экранирование: байт, совпадающий со стартовым, стоповым или экранирующим, заменяется на экранирующий байт и инвертированное значение */
    private static List<Byte> stuff(List<Byte> data) {
        final List<Byte> stuffedData = new ArrayList<>();
        for (byte b : data) {
            // Example: 0xAB becomes 0xEF 0x54, 0xCD becomes 0xEF 0x32, and 0xEF becomes 0xEF 0x10.
            if ((b == START_BYTE) || (b == END_BYTE) || (b == STUFFING_BYTE)) {
                stuffedData.add(STUFFING_BYTE);
                stuffedData.add((byte)(b ^ 0xFF));
            } else {
                stuffedData.add(b);
            }
        }
        return stuffedData;
    }
    
    /* Обратная процедура удаления экранирования из потока */
    private static List<Byte> unstuff(List<Byte> data) {
        boolean stuffing = false;
        final List<Byte> unstuffedData = new ArrayList<>();
        try {
            for (Byte b : data) {
                // Stray markers are dropped. An escape byte only sets a flag, and the next byte is
                // then inverted back, so 0xEF 0x54 yields 0xAB.
                if (b != START_BYTE && b != END_BYTE) {
                    if (b == STUFFING_BYTE) {
                        stuffing = true;
                        continue;
                    } else if (stuffing) {
                        unstuffedData.add((byte)(b ^ 0xFF));
                        stuffing = false;
                    } else {
                        unstuffedData.add(b);
                    }
                }
            } 
        } catch (Exception e) {
        }
        return unstuffedData;
    }
}
