/*
 * Drives Transport's frame parser directly. Frames of two ids fed in interleaved chunks come out
 * whole in the order they complete, bytes outside frames go to the debug queue while empty frames
 * are dropped, and with start byte 0 each frame runs from the last end byte on, with
 * clearReceiveQueue discarding a partial frame.
 */
package com.seldatro.rcp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldatro.rcp.serialtransport.ByteMessageDID;

import org.junit.Test;

public class TransportTest {

	private static final byte SOF = (byte) 0xC0;
	private static final byte EOF = (byte) 0xC2;

	private static void assertFrame(ByteMessageDID message, long did, byte... bytes) {
		assertEquals(did, message.getDID().longValue());
		assertArrayEquals(bytes, message.getBytesAndClear());
	}

	@Test
	public void framesSplitAndInterleavedPerDevice() {
		// An empty anonymous subclass is enough, because the parser declares no abstract methods.
		Transport t = new Transport(SOF, EOF) {
		};
		t.processDID(new byte[] { SOF, 1, 2 }, 10L);
		t.processDID(new byte[] { SOF, 7 }, 20L);
		t.processDID(new byte[] { 3, EOF }, 10L);
		t.processDID(new byte[] { 8, EOF }, 20L);
		// Id 10 finishes first, so its frame is taken first even though both frames were open at
		// once.
		assertFrame(t.receiveDID(100), 10, (byte) 1, (byte) 2, (byte) 3);
		assertFrame(t.receiveDID(100), 20, (byte) 7, (byte) 8);
		assertNull(t.receive(100));
	}

	@Test
	public void outOfFrameBytesGoToDebugAndEmptyFramesAreDropped() {
		Transport t = new Transport(SOF, EOF) {
		};
		// The empty SOF, EOF pair is dropped, and 'o', 'k' and '!' become one debug message.
		t.processDID(new byte[] { 'o', 'k', SOF, EOF, SOF, 5, EOF, '!' }, Transport.ANY);
		assertFrame(t.receiveDID(100), -1, (byte) 5);
		assertNull(t.receiveDID(100));
		assertArrayEquals(new byte[] { 'o', 'k', '!' }, t.receiveDebug(100).getBytesAndClear());
		assertNull(t.receiveDebug(100));
	}

	@Test
	public void withoutStartByteAFrameFollowsTheLastEnd() {
		Transport t = new Transport((byte) 0, EOF) {
		};
		// The first byte opens a frame with no start byte, and 2 then opens the frame that the
		// next call's EOF closes.
		t.processDID(new byte[] { 1, EOF, 2 }, 1L);
		t.processDID(new byte[] { 3, EOF }, 1L);
		assertFrame(t.receiveDID(100), 1, (byte) 1);
		assertFrame(t.receiveDID(100), 1, (byte) 2, (byte) 3);
		t.processDID(new byte[] { 4 }, 1L);
		// Byte 4 is discarded along with its partial frame, so the next frame holds only 5.
		t.clearReceiveQueue();
		t.processDID(new byte[] { 5, EOF }, 1L);
		assertFrame(t.receiveDID(100), 1, (byte) 5);
	}
}
