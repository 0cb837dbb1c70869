/*
 * Runs the CSD and SMS transports over a socat pseudo-terminal pair with the Modem class answering
 * on the far end, which knows NUMBER and password 1234. A data call exchanges one frame and hangs
 * up, a call to another number fails with NO CARRIER, and an SMS client command gets an answer
 * that depends on the password.
 */
package com.seldatro.rcp.serialtransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldatro.rcp.stubs.Modem;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModemTransportTest {

	private static final String NUMBER = "+15550100";

	private SocatPair line;

	@Before
	public void startModem() throws Exception {
		line = new SocatPair("target/modemNear", "target/modemFar");
		// A daemon thread, so a modem still blocked on the line cannot keep the JVM running after
		// the tests.
		Thread modem = new Thread(new Modem(line.far, NUMBER, "1234"));
		modem.setDaemon(true);
		modem.start();
	}

	@After
	public void stopModem() throws Exception {
		line.close();
	}

	private CSDParameters call(String number) {
		// 9600 baud, 8 data bits, 1 stop bit, parity 0 and no CTS, dialling the given number.
		return new CSDParameters(line.near, 9600, 8, 1, 0, false, number);
	}

	@Test(timeout = 60000)
	public void csdCallExchangesAFrameAndHangsUp() throws Exception {
		// true turns on tracing for this transport.
		CSDTransport csd = new CSDTransport((byte) 0xC0, (byte) 0xC2, true);
		assertTrue(csd.open(call(NUMBER)));
		assertTrue(csd.isConnected());
		// The bytes go out as given; the far end is expected to send them back, and receive strips
		// the frame bytes, leaving 1, 2.
		assertTrue(csd.sendBytes(new byte[] { (byte) 0xC0, 1, 2, (byte) 0xC2 }));
		assertArrayEquals(new byte[] { 1, 2 }, csd.receive(5000).getBytesAndClear());
		assertTrue(csd.close());

		// The modem is back in command mode, so another number is refused.
		try {
			csd.open(call("999"));
			fail();
		} catch (Exception e) {
			// The message must match exactly, including the number that was refused.
			assertEquals("Cannot connect to 999: NO CARRIER", e.getMessage());
		}
		// close still succeeds after the failed open.
		assertTrue(csd.close());
	}

	/**
	 * The test reads the device's reply from what the transport prints, so System.out is captured
	 * for the send and restored, and the transport closed, even if the send fails.
	 */
	private String sms(String password) throws Exception {
		SMSTransport transport = new SMSTransport((byte) 0xC0, (byte) 0xC2, false);
		assertTrue(transport.open(new SMSParameters(line.near, 9600, 8, 1, 0, false, NUMBER, password)));
		ProtocolMessage client = new ProtocolMessage();
		client.setCommand(SMSTransport.WRX_SMS_CLIENT);
		// The command text goes as the message data, encoded with the platform charset.
		client.setData("OUT1=1".getBytes());
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertTrue(transport.sendBytes(ProtocolMessageCoder.encode(client)));
		} finally {
			System.setOut(console);
			transport.close();
		}
		return printed.toString();
	}

	@Test(timeout = 60000)
	public void smsClientCommandIsAnsweredByTheDevice() throws Exception {
		assertTrue(sms("1234").contains("COMMAND"));
		assertTrue(sms("4321").contains("WRONG"));
	}
}
