/*
 * Runs a TcpServer on a free port with a callback that records put and remove events, and drives
 * it with WrxDevice. A connecting device is listed with its IMEI as its id and exchanges protocol
 * messages both ways; a second connection with the same IMEI replaces the first; a device that
 * fails authentication is never listed and its connection is closed.
 */
package com.seldatro.rcp.tcptransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldatro.rcp.serialtransport.ByteMessage;
import com.seldatro.rcp.serialtransport.ByteMessageDID;
import com.seldatro.rcp.stubs.WrxDevice;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpServerTest {

	private static final String IMEI = "356938035643809";

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private TcpServer server;
	private int port;

	@Before
	public void open() throws Exception {
		// Port 0 picks a free port, which is released again for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new TcpServer(new ICallback() {
			public void init(List<String> parameters) {
			}

			public void put(String imei) {
				events.add("put " + imei);
			}

			public void remove(String imei) {
				events.add("remove " + imei);
			}
		});
		assertTrue(server.open(new TcpServerParameters(port)));
	}

	@After
	public void close() {
		server.close();
	}

	/**
	 * Waits up to 5 s for the next frame that the device receives and decodes it.
	 */
	private ProtocolMessage next(WrxDevice device) {
		ByteMessage message = device.receive(5000);
		return ProtocolMessageCoder.decode(message.getBytes());
	}

	@Test
	public void deviceAuthenticatesExchangesAndLeaves() throws Exception {
		WrxDevice device = new WrxDevice("localhost", port, IMEI);
		assertEquals("put " + IMEI, events.poll(20, TimeUnit.SECONDS));
		// The first message the server sends a newly listed device has command 1.
		assertEquals(1, next(device).getCommand());
		// The device id is the IMEI read as a number.
		Long did = Long.valueOf(IMEI);
		assertEquals(Arrays.asList(did), server.getDids());
		assertEquals("WRX (" + IMEI + ")", server.getNameByDid(did));
		assertEquals(1, server.getDeviceList().size());

		device.send(1, 1, "up".getBytes());
		ByteMessageDID up = server.receiveDID(5000);
		assertEquals(did, up.getDID());
		assertEquals("up", new String(ProtocolMessageCoder.decode(up.getBytes()).getData()));

		ProtocolMessage down = new ProtocolMessage();
		down.setData("down".getBytes());
		// Every field except the data keeps its default, and the message is addressed by device
		// id.
		assertTrue(server.sendBytes(ProtocolMessageCoder.encode(down), did));
		assertEquals("down", new String(next(device).getData()));

		// A newer connection of the same IMEI replaces the old one and stays when the old one ends.
		WrxDevice newer = new WrxDevice("localhost", port, IMEI);
		// Replacing the device shows up as one remove followed by one put.
		assertEquals("remove " + IMEI, events.poll(20, TimeUnit.SECONDS));
		assertEquals("put " + IMEI, events.poll(20, TimeUnit.SECONDS));
		// No further event may follow within 1 s, so the old connection does not remove the newer
		// one.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(did), server.getDids());

		newer.close();
		// Closing the newer connection gives the final remove and empties the device list.
		assertEquals("remove " + IMEI, events.poll(5, TimeUnit.SECONDS));
		assertTrue(server.getDids().isEmpty());
	}

	@Test
	public void failedAuthenticationIsNotListed() throws Exception {
		// Neither connection may be accepted: a device with a five-digit IMEI and a raw socket
		// sending a message with action 1.
		new WrxDevice("localhost", port, "12345");
		ProtocolMessage notAuth = new ProtocolMessage();
		notAuth.setAction((byte) 1);
		Socket other = new Socket("localhost", port);
		other.getOutputStream().write(ProtocolMessageCoder.encode(notAuth));
		// No put may arrive within 2 s.
		assertNull(events.poll(2, TimeUnit.SECONDS));
		assertTrue(server.getDids().isEmpty());

		// The server closes a connection that failed authentication.
		other.setSoTimeout(5000);
		// Drains until end of stream; if the server keeps the connection open, the 5 s read
		// timeout throws and the test fails.
		while (other.getInputStream().read() >= 0) {
		}
	}
}
