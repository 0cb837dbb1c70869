/*
 * Subclasses hand raw chunks to processDID, which keeps one partial frame per device id so that
 * chunks from different devices can interleave; finished frames are taken with receiveDID or
 * receive, and bytes outside frames with receiveDebug. With a start byte of 0 there is no start
 * marker, and every byte after an end byte opens the next frame. Parsing and clearing are
 * synchronized on the instance, while the blocking queues let other threads wait on results.
 */
package com.seldatro.rcp.transport;

import com.seldatro.rcp.serialtransport.ByteMessage;
import com.seldatro.rcp.serialtransport.ByteMessageDID;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of the transports: splits received bytes into frames per device id and queues them for
 * the receive calls. Bytes outside a frame go to the debug queue.
 */
public abstract class Transport {

	/**
	 * An id like any other to processDID; frames fed under it come back with id -1.
	 */
	public static final Long ANY = -1L;

	protected boolean trace;

	private final byte startOfFrame;
	private final byte endOfFrame;
	/**
	 * An entry exists only while a frame of that id is open, from its start byte (or, without one,
	 * its first byte) up to its end byte.
	 */
	private final Map<Long, ByteMessageDID> frames = new HashMap<Long, ByteMessageDID>();
	private final BlockingQueue<ByteMessageDID> receiveQueue = new LinkedBlockingQueue<ByteMessageDID>();
	private final BlockingQueue<ByteMessageDID> debugQueue = new LinkedBlockingQueue<ByteMessageDID>();

	public Transport(byte startOfFrame, byte endOfFrame) {
		this(startOfFrame, endOfFrame, false);
	}

	public Transport(byte startOfFrame, byte endOfFrame, boolean trace) {
		this.startOfFrame = startOfFrame;
		this.endOfFrame = endOfFrame;
		this.trace = trace;
	}

	/**
	 * Per byte: a start byte discards any unfinished frame of that id and opens a new one, an end
	 * byte closes and queues it, and any other byte joins the open frame. For example
	 * 'o','k',SOF,EOF,SOF,5,EOF,'!' queues the frame [5] and the debug message "ok!".
	 */
	protected synchronized void processDID(byte[] data, Long did) {
		ByteMessageDID debug = new ByteMessageDID(did);
		for (byte b : data) {
			ByteMessageDID frame = frames.get(did);
			// The zero check keeps a data byte of 0 from restarting the frame when start detection
			// is off.
			if (startOfFrame != 0 && b == startOfFrame) {
				frames.put(did, new ByteMessageDID(did));
			} else if (b == endOfFrame) {
				frames.remove(did);
				if (frame != null && frame.getBytes().size() > 0) {
					offer(frame);
				}
			} else if (frame != null) {
				frame.addByte(b);
			} else if (startOfFrame == 0) {
				frame = new ByteMessageDID(did);
				frame.addByte(b);
				frames.put(did, frame);
			} else {
				debug.addByte(b);
			}
		}
		// Bytes outside frames from one call are gathered into one debug message, and none is
		// queued when there are none.
		if (debug.getBytes().size() > 0) {
			offerDebug(debug);
		}
	}

	public void offer(ByteMessageDID message) {
		receiveQueue.offer(message);
	}

	public void offerDebug(ByteMessageDID message) {
		debugQueue.offer(message);
	}

	/**
	 * Keeps the bytes and drops the device id; null still means that nothing arrived in time.
	 */
	public ByteMessage receive(long timeoutMs) {
		return toByteMessage(receiveDID(timeoutMs));
	}

	/**
	 * Waits up to timeoutMs for a finished frame of any id, in the order the frames completed.
	 */
	public ByteMessageDID receiveDID(long timeoutMs) {
		return poll(receiveQueue, timeoutMs);
	}

	public ByteMessage receiveDebug(long timeoutMs) {
		return toByteMessage(poll(debugQueue, timeoutMs));
	}

	/**
	 * Also drops the partial frames, so bytes fed before the clear never join bytes fed after it.
	 */
	public synchronized void clearReceiveQueue() {
		frames.clear();
		receiveQueue.clear();
		debugQueue.clear();
	}

	/**
	 * An interrupt gives null, the same result as a timeout.
	 */
	private static ByteMessageDID poll(BlockingQueue<ByteMessageDID> queue, long timeoutMs) {
		try {
			return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	private static ByteMessage toByteMessage(ByteMessageDID message) {
		if (message == null) {
			return null;
		}
		ByteMessage ret = new ByteMessage();
		ret.setBytes(message.getBytes());
		return ret;
	}
}
