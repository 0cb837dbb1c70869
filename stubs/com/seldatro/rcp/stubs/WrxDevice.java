package com.seldatro.rcp.stubs;

import com.seldatro.rcp.serialtransport.ByteMessage;
import com.seldatro.rcp.serialtransport.ByteMessageDID;
import com.seldatro.rcp.transport.Transport;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a WRX device, not the device itself: connects to a TcpServer, answers its
 * authentication request (action 6, command 0) with action 7 and the IMEI in data bytes 1 to 15,
 * sends each line of standard input as one message (action 1, command 1) and prints each message
 * it receives. Arguments: host port imei.
 */
public class WrxDevice extends Transport {
	private final Socket socket;
	private final String imei;

	public WrxDevice(String host, int port, String imei) throws IOException {
		super(ProtocolMessageCoder.START_BYTE, ProtocolMessageCoder.END_BYTE);
		this.imei = imei;
		this.socket = new Socket(host, port);
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				int s;
				while ((s = socket.getInputStream().read(buffer)) > 0) {
					processDID(Arrays.copyOf(buffer, s), ANY);
				}
			} catch (IOException e) {
			}
			System.out.println("Disconnected");
		});
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void offer(ByteMessageDID message) {
		ProtocolMessage pm = ProtocolMessageCoder.decode(message.getBytes());
		if (pm != null && pm.getAction() == 6 && pm.getCommand() == 0) {
			byte[] data = new byte[1 + imei.length()];
			System.arraycopy(imei.getBytes(StandardCharsets.US_ASCII), 0, data, 1, imei.length());
			send(7, 0, data);
		} else {
			super.offer(message);
		}
	}

	public synchronized boolean send(int action, int command, byte[] data) {
		ProtocolMessage pm = new ProtocolMessage();
		pm.setAction((byte) action);
		pm.setCommand(command);
		pm.setData(data);
		try {
			socket.getOutputStream().write(ProtocolMessageCoder.encode(pm));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		WrxDevice device = new WrxDevice(args[0], Integer.parseInt(args[1]), args[2]);
		Thread printer = new Thread(() -> {
			while (true) {
				ByteMessage message = device.receive(1000);
				ProtocolMessage pm = (message == null) ? null : ProtocolMessageCoder.decode(message.getBytes());
				if (pm != null) {
					System.out.println("Received action " + pm.getAction() + ", command " + pm.getCommand() + ": "
							+ new String(pm.getData(), StandardCharsets.UTF_8));
				}
			}
		});
		printer.setDaemon(true);
		printer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && device.send(1, 1, line.getBytes(StandardCharsets.UTF_8))) {
		}
		device.close();
	}
}
