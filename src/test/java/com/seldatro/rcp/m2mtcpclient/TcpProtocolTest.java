/*
 * Checks the M2M frame coder: marker bytes in the data survive a round trip with no END byte left
 * in the body, a changed or cut body decodes to null, and group login XML with a character special
 * to XML reads back.
 */
package com.seldatro.rcp.m2mtcpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldatro.rcp.m2mtcpclient.model.GroupInfo;
import com.seldatro.rcp.m2mtcpclient.rpc.RpcMarshaller;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class TcpProtocolTest {

	/**
	 * Drops the first and last byte of the frame, START and END, leaving the form that decode
	 * expects.
	 */
	private static List<Byte> body(byte[] frame) {
		List<Byte> ret = new ArrayList<Byte>();
		for (int i = 1; i < frame.length - 1; i++) {
			ret.add(frame[i]);
		}
		return ret;
	}

	@Test
	public void markerAndEscapeBytesSurviveAndBadFramesGiveNull() {
		byte[] data = { TcpProtocol.START_BYTE, TcpProtocol.END_BYTE, TcpProtocol.STUFFING_BYTE, 1 };
		// The device id, command and data all must come back unchanged, with the marker bytes in
		// the data escaped along the way.
		List<Byte> body = body(TcpProtocol.encode(new TcpMessage(0xABCDEFL, (short) 0xCD, data)));
		assertEquals(-1, body.indexOf(TcpProtocol.END_BYTE));
		TcpMessage message = TcpProtocol.decode(body);
		assertEquals(0xABCDEFL, message.getDeviceId());
		assertEquals(0xCD, message.getCommand());
		assertArrayEquals(data, message.getData());

		// Changing a single byte of the body must make decode return null.
		body.set(body.size() - 3, (byte) 2);
		assertNull(TcpProtocol.decode(body));
		// A body cut to 11 bytes must also give null.
		assertNull(TcpProtocol.decode(body.subList(0, 11)));
	}

	@Test
	public void groupInfoXmlReadsBack() throws Exception {
		// The '<' in the password has to be escaped in the XML for the password to read back
		// unchanged.
		String xml = RpcMarshaller.getGroupInfo(new GroupInfo(42, "pa<ss"));
		GroupInfo info = (GroupInfo) JAXBContext.newInstance("com.seldatro.rcp.m2mtcpclient.model").createUnmarshaller()
				.unmarshal(new StringReader(xml));
		assertEquals(42, info.getLogin());
		assertEquals("pa<ss", info.getPassword());
	}
}
