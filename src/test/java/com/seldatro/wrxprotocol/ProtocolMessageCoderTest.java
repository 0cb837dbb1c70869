/*
 * Round-trips a message whose data holds all three marker bytes and checks that no END byte
 * remains in the escaped body; a changed first byte or a body cut to four bytes must decode to
 * null.
 */
package com.seldatro.wrxprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProtocolMessageCoderTest {

	@Test
	public void markerBytesSurviveAndBadFramesGiveNull() {
		ProtocolMessage message = new ProtocolMessage();
		message.setAction((byte) 7);
		// 0xA0 comes back as the signed byte -96, which is why the check casts it to byte.
		message.setCommand((byte) 0xA0);
		message.setData(new byte[] { (byte) 0xC0, (byte) 0xC1, (byte) 0xC2 });
		byte[] frame = ProtocolMessageCoder.encode(message);
		List<Byte> body = new ArrayList<Byte>();
		for (int i = 1; i < frame.length - 1; i++) {
			body.add(frame[i]);
		}
		assertEquals(-1, body.indexOf((byte) 0xC2));

		ProtocolMessage decoded = ProtocolMessageCoder.decode(body);
		assertEquals(7, decoded.getAction());
		assertEquals((byte) 0xA0, decoded.getCommand());
		assertArrayEquals(message.getData(), decoded.getData());

		// Changing the version byte breaks the CRC.
		body.set(0, (byte) 1);
		assertNull(ProtocolMessageCoder.decode(body));
		// Four bytes are fewer than the five that decode requires.
		assertNull(ProtocolMessageCoder.decode(body.subList(0, 4)));
	}
}
