/*
 * Turns a ProtocolMessage into a framed byte array and back. encode computes the CRC over the
 * unescaped body and then escapes it, while decode undoes the escaping first and then checks the
 * CRC, so both sides compare the same bytes. Only the low byte of the command travels. decode
 * reports a short or corrupt body as null rather than throwing.
 */
package com.seldatro.wrxprotocol;

import com.seldatro.rcp.crc.Crc16;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Frame layout: START, then the stuffed body (version, action, command, data, CRC16
 * little-endian), then END.
 */
public class ProtocolMessageCoder {

	public static final byte START_BYTE = (byte) 0xC0;
	public static final byte END_BYTE = (byte) 0xC2;
	public static final byte STUFFING_BYTE = (byte) 0xC1;

	public static byte[] encode(ProtocolMessage message) {
		List<Byte> body = new ArrayList<Byte>();
		body.add(message.getProtocolVersion());
		body.add(message.getAction());
		body.add((byte) message.getCommand());
		for (byte b : message.getData()) {
			body.add(b);
		}
		// Covers version through data before any escaping, and the two CRC bytes go through the
		// same escaping as the rest.
		int crc = Crc16.crc16Block(body);
		body.add((byte) (crc & 0xFF));
		body.add((byte) ((crc >> 8) & 0xFF));

		List<Byte> frame = new ArrayList<Byte>();
		frame.add(START_BYTE);
		for (byte b : body) {
			// Each marker is sent as the stuffing byte followed by its complement: 0xC0 becomes
			// 0xC1 0x3F, 0xC2 becomes 0xC1 0x3D, so no END byte can appear inside the frame.
			if (b == START_BYTE || b == END_BYTE || b == STUFFING_BYTE) {
				frame.add(STUFFING_BYTE);
				b ^= 0xFF;
			}
			frame.add(b);
		}
		frame.add(END_BYTE);
		return ArrayUtils.toPrimitive(frame.toArray(new Byte[frame.size()]));
	}

	/**
	 * rawData must hold only the bytes between START and END, which is what the transports' frame
	 * splitting delivers.
	 */
	public static ProtocolMessage decode(List<Byte> rawData) {
		List<Byte> body = new ArrayList<Byte>();
		boolean stuffing = false;
		for (byte b : rawData) {
			// A stuffing byte marks the next byte for complementing and is not kept; a stuffing
			// byte at the very end is simply dropped.
			if (b == STUFFING_BYTE) {
				stuffing = true;
				continue;
			}
			body.add(stuffing ? (byte) (b ^ 0xFF) : b);
			stuffing = false;
		}
		// version, action, command and the CRC
		if (body.size() < 5) {
			return null;
		}
		// Low byte first: a body ending in 0x34, 0x12 gives 0x1234.
		int crc = (body.get(body.size() - 1) & 0xFF) << 8 | body.get(body.size() - 2) & 0xFF;
		body = body.subList(0, body.size() - 2);
		if (crc != Crc16.crc16Block(body)) {
			return null;
		}
		ProtocolMessage message = new ProtocolMessage();
		message.setProtocolVersion(body.get(0));
		message.setAction(body.get(1));
		message.setCommand(body.get(2));
		List<Byte> data = body.subList(3, body.size());
		message.setData(ArrayUtils.toPrimitive(data.toArray(new Byte[data.size()])));
		return message;
	}
}
