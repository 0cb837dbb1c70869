/*
 * Checks the serial transports over a socat pair: a frame split across writes and two frames in
 * one write arrive whole, outgoing bytes pass unchanged, both with and without CTS; the
 * transparent channel reports its IMEI as its only device; and the port list shows a socat link.
 */
package com.seldatro.rcp.serialtransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldatro.rcp.tcptransport.ICallback;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SerialTransportTest {

	private static final byte SOF = (byte) 0xC0;
	private static final byte EOF = (byte) 0xC2;

	private SocatPair line;

	@Before
	public void makeLine() throws Exception {
		line = new SocatPair("target/ttyNear", "target/ttyFar");
	}

	@After
	public void dropLine() throws Exception {
		line.close();
	}

	/**
	 * The 200 ms pause between writes should make the first frame arrive in two reads, so the
	 * transport has to carry the partial frame across them.
	 */
	private void exchange(SerialTransport transport, boolean ctsControl) throws Exception {
		assertTrue(transport.open(new SerialParameters(line.near, 9600, 8, 1, 0, ctsControl)));
		try (RandomAccessFile device = new RandomAccessFile(line.far, "rw")) {
			device.write(new byte[] { SOF, 1, 2 });
			Thread.sleep(200);
			device.write(new byte[] { 3, EOF, SOF, 4, EOF });
			assertArrayEquals(new byte[] { 1, 2, 3 }, transport.receive(5000).getBytesAndClear());
			assertArrayEquals(new byte[] { 4 }, transport.receive(5000).getBytesAndClear());

			// sendBytes adds no framing: the far end reads exactly these three bytes, start byte
			// included.
			assertTrue(transport.sendBytes(new byte[] { 5, SOF, 6 }));
			byte[] sent = new byte[3];
			device.readFully(sent);
			assertArrayEquals(new byte[] { 5, SOF, 6 }, sent);
		}
		// Closing lets the same transport be opened again by the next exchange.
		assertTrue(transport.close());
	}

	@Test(timeout = 30000)
	public void framesArriveAndBytesGoOutWithAndWithoutCts() throws Exception {
		// One transport runs both exchanges, so it must be reopenable after close.
		SerialTransport transport = new SerialTransport(SOF, EOF, true);
		exchange(transport, false);
		exchange(transport, true);
	}

	@Test(timeout = 30000)
	public void transparentChannelKnowsItsDevice() throws Exception {
		final List<String> init = new ArrayList<String>();
		TransparentChannelTransport transport = new TransparentChannelTransport(new ICallback() {
			public void init(List<String> parameters) {
				init.addAll(parameters);
			}

			public void put(String imei) {
			}

			public void remove(String imei) {
			}
		}, SOF, EOF, false);
		// Setting the IMEI calls init with it and makes its numeric value the only device id.
		transport.setImei("356938035643809");
		assertEquals(Arrays.asList("356938035643809"), init);
		assertEquals(Arrays.asList(356938035643809L), transport.getDids());
		exchange(transport, false);
	}

	@Test
	public void portListHasALinkNamedLikeASerialPort() throws Exception {
		// socat must create the link under /dev, so this test needs write access there;
		// getPortList has to list the link by that path.
		try (SocatPair port = new SocatPair("/dev/ttyS97", "target/ttyS97far")) {
			assertTrue(Arrays.asList(SerialTransportUtils.getPortList()).contains("/dev/ttyS97"));
		}
	}
}
