/*
 * Accepts each connection on its own thread, collects the bytes between START and END into a
 * frame, decodes it and handles it under the instance lock, remembering the last accepted login as
 * the one connection whose raw data is echoed. Frames that fail to decode are skipped, and close
 * stops only the acceptor, leaving open connections running.
 */
package com.seldatro.rcp.stubs;

import com.seldatro.rcp.m2mtcpclient.TcpMessage;
import com.seldatro.rcp.m2mtcpclient.TcpProtocol;
import com.seldatro.rcp.m2mtcpclient.model.Device;
import com.seldatro.rcp.m2mtcpclient.model.DeviceList;
import com.seldatro.rcp.m2mtcpclient.model.GroupInfo;
import com.seldatro.rcp.m2mtcpclient.model.ICommands;
import com.seldatro.rcp.m2mtcpclient.rpc.RpcUnmarshaller;
import com.seldatro.rcp.serialtransport.ByteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;

/**
 * Stand-in for the M2M relay server, not the server itself: serves one group on a port. Command 1
 * with the group's login and password is answered with command 2 and the group's device list (an
 * empty list for a wrong login), and an older client of the group first gets command 5. Command 0
 * to a device of the group comes back from that device, and command 3 is answered with 4.
 * Arguments: port login password device-list.xml
 */
public class M2MServer {
	private final ServerSocket serverSocket;
	private final long login;
	private final String password;
	private final String deviceListXml;
	private final DeviceList deviceList;
	private Socket loggedIn;

	public M2MServer(int port, long login, String password, String deviceListXml) throws Exception {
		this.login = login;
		this.password = password;
		this.deviceListXml = deviceListXml;
		this.deviceList = RpcUnmarshaller.getDeviceList(deviceListXml);
		this.serverSocket = new ServerSocket(port);
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
			}
		});
		acceptor.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		ByteMessage frame = null;
		try {
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if ((byte) b == TcpProtocol.START_BYTE) {
					frame = new ByteMessage();
				} else if ((byte) b == TcpProtocol.END_BYTE && frame != null) {
					TcpMessage message = TcpProtocol.decode(frame.getBytes());
					if (message != null) {
						handle(socket, message);
					}
					frame = null;
				} else if (frame != null) {
					frame.addByte((byte) b);
				}
			}
		} catch (Exception e) {
			System.out.println("Connection error: " + e);
		}
		System.out.println("Client gone: " + socket.getRemoteSocketAddress());
	}

	private synchronized void handle(Socket socket, TcpMessage message) throws Exception {
		switch (message.getCommand()) {
		case ICommands.GROUP_INFO:
			GroupInfo info = (GroupInfo) JAXBContext.newInstance("com.seldatro.rcp.m2mtcpclient.model")
					.createUnmarshaller().unmarshal(new StringReader(new String(message.getData(), StandardCharsets.UTF_8)));
			boolean ok = info.getLogin() == login && password.equals(info.getPassword());
			System.out.println("Login of group " + info.getLogin() + (ok ? " accepted" : " refused"));
			if (ok) {
				if (loggedIn != null && loggedIn != socket) {
					send(loggedIn, ICommands.FORCE_DISCONNECT, 0, new byte[0]);
				}
				loggedIn = socket;
			}
			send(socket, ICommands.DEVICE_LIST, 0, (ok ? deviceListXml : "<deviceList/>").getBytes(StandardCharsets.UTF_8));
			break;
		case ICommands.RAW_DATA:
			for (Device d : deviceList.getDevices()) {
				if (socket == loggedIn && d.getId() == message.getDeviceId()) {
					send(socket, ICommands.RAW_DATA, d.getId(), message.getData());
				}
			}
			break;
		case ICommands.PING:
			send(socket, ICommands.PONG, 0, new byte[0]);
			break;
		}
	}

	private static void send(Socket socket, short command, long deviceId, byte[] data) {
		try {
			socket.getOutputStream().write(TcpProtocol.encode(new TcpMessage(deviceId, command, data)));
		} catch (IOException e) {
			System.out.println("Cannot send to " + socket.getRemoteSocketAddress() + ": " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
		new M2MServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2], xml);
		System.out.println("M2M server stand-in on port " + args[0] + ", group " + args[1]);
	}
}
