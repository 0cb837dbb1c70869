package com.seldatro.rcp.example;

import com.seldatro.rcp.serialtransport.ByteMessageDID;
import com.seldatro.rcp.tcptransport.ICallback;
import com.seldatro.rcp.tcptransport.TcpServer;
import com.seldatro.rcp.tcptransport.TcpServerParameters;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Example: a TcpServer on the port given as the argument that prints devices as they come and go,
 * prints each message with its device's name and sends it back to that device.
 */
public class TcpServerExample {

	/**
	 * Runs until the process is stopped; a failed open is the only exit. args[0] must hold the
	 * port.
	 */
	public static void main(String[] args) throws Exception {
		TcpServer server = new TcpServer(new ICallback() {
			public void init(List<String> imeis) {
				System.out.println("Devices: " + imeis);
			}

			public void put(String imei) {
				System.out.println("Device connected: " + imei);
			}

			public void remove(String imei) {
				System.out.println("Device gone: " + imei);
			}
		});
		if (!server.open(new TcpServerParameters(Integer.parseInt(args[0])))) {
			System.out.println("Cannot listen on port " + args[0]);
			return;
		}
		System.out.println("Listening on port " + args[0]);
		while (true) {
			ByteMessageDID message = server.receiveDID(1000);
			// Null means no frame within the second, or a frame that was too short or failed its
			// CRC. Both are skipped.
			ProtocolMessage pm = (message == null) ? null : ProtocolMessageCoder.decode(message.getBytes());
			if (pm != null) {
				System.out.println(server.getNameByDid(message.getDID()) + ": "
						+ new String(pm.getData(), StandardCharsets.UTF_8));
				// Echoes the message, re-encoded with a fresh CRC, to the device it came from.
				server.sendBytes(ProtocolMessageCoder.encode(pm), message.getDID());
			}
		}
	}
}
