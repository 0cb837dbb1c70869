/*
 * Runs the M2M client transport against M2MServer loaded with the group list from
 * stubs/devices.xml. A good login reports two devices and gets raw data echoed back, a second
 * login of the same group cuts off the first, a wrong password gives an answer but no devices, and
 * a send after a dropped connection reconnects exactly once.
 */
package com.seldatro.rcp.m2mtcpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldatro.rcp.m2mtcpclient.model.GroupInfo;
import com.seldatro.rcp.serialtransport.ByteMessageDID;
import com.seldatro.rcp.stubs.M2MServer;
import com.seldatro.rcp.tcptransport.ICallback;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class M2M24ClientTransportTest {

	private final List<String> imeis = new ArrayList<String>();
	private M2MServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks the system for a free port; the socket is closed again so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Group login 100 with password secret; the relative path requires the project root as the
		// working directory.
		server = new M2MServer(port, 100, "secret", new String(Files.readAllBytes(Paths.get("stubs/devices.xml")), "UTF-8"));
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Only init records anything: it collects the IMEIs the transport reports. 0xC0 and 0xC2 are
	 * the frame bytes the client uses to split received data.
	 */
	private M2M24ClientTransport client() {
		return new M2M24ClientTransport(new ICallback() {
			public void init(List<String> parameters) {
				imeis.addAll(parameters);
			}

			public void put(String imei) {
			}

			public void remove(String imei) {
			}
		}, (byte) 0xC0, (byte) 0xC2);
	}

	/**
	 * Only sends the login; the test waits for the result separately through authFlag.
	 */
	private M2M24ClientTransport login(String password) throws Exception {
		M2M24ClientTransport client = client();
		assertTrue(client.open(new TcpClientParameters("localhost", port)));
		assertTrue(client.authenticate(new GroupInfo(100, password)));
		return client;
	}

	@Test(timeout = 30000)
	public void logsInExchangesDataAndIsDisconnectedBySecondLogin() throws Exception {
		M2M24ClientTransport client = login("secret");
		assertTrue(client.authFlag.isOk(5000));
		assertEquals(Arrays.asList("111111111111111", "222222222222222"), imeis);
		assertEquals(Arrays.asList(1L, 2L), client.getDids());
		assertEquals("Water tower (IMEI: 222222222222222)", client.getNameByDid(2L));

		// The bytes travel as the data of a raw message to device 2, the server echoes them, and
		// the client's splitter removes 0xC0 and 0xC2, leaving 5, 6.
		assertTrue(client.sendBytes(new byte[] { (byte) 0xC0, 5, 6, (byte) 0xC2 }, 2L));
		ByteMessageDID back = client.receiveDID(5000);
		assertEquals(Long.valueOf(2), back.getDID());
		assertArrayEquals(new byte[] { 5, 6 }, back.getBytesAndClear());

		// A second accepted login of the same group makes the server send command 5 to the first
		// connection.
		M2M24ClientTransport second = login("secret");
		assertTrue(second.authFlag.isOk(5000));
		// Gives the first client up to 5 s to notice that it was cut off.
		for (int i = 0; i < 50 && client.isOpen(); i++) {
			Thread.sleep(100);
		}
		assertFalse(client.isOpen());
		// close is expected to report true even on a client that is already closed.
		assertTrue(client.close());
		second.close();
	}

	@Test(timeout = 30000)
	public void wrongPasswordGivesFalseAndNoDevices() throws Exception {
		M2M24ClientTransport client = login("wrong");
		assertFalse(client.authFlag.isOk(5000));
		// Not a timeout: the server does answer a wrong login, with an empty device list.
		assertFalse(client.authFlag.isTimeout());
		assertTrue(client.getDids().isEmpty());
		client.close();
	}

	/**
	 * The first relay accepts once and closes at once; after the client notices, a send must open
	 * one new connection to a listener on the same port, and a second accept must time out after 3
	 * s.
	 */
	@Test(timeout = 30000)
	public void sendWhileReconnectingKeepsOneConnection() throws Exception {
		M2M24ClientTransport client = client();
		int relayPort;
		try (ServerSocket relay = new ServerSocket(0)) {
			relayPort = relay.getLocalPort();
			assertTrue(client.open(new TcpClientParameters("localhost", relayPort)));
			// Closing the accepted socket is what drops the client.
			relay.accept().close();
		}
		for (int i = 0; i < 50 && client.isOpen(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		try (ServerSocket relay = new ServerSocket(relayPort)) {
			relay.setSoTimeout(3000);
			// The send is what starts the reconnect here, since no other traffic goes to the new
			// listener.
			assertTrue(client.sendBytes(new byte[] { 1 }, 1L));
			relay.accept();
			// Any second connection within the 3 s timeout fails the test.
			try {
				relay.accept();
				fail();
			} catch (SocketTimeoutException e) {
			}
		}
		client.close();
	}
}
