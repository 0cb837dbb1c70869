/*
 * Runs a TCP server that accepts device connections and routes protocol frames between them and
 * this transport, keyed by each device's IMEI as a Long id. An accept thread creates one
 * SocketProcessor per socket, whose constructor starts a byte-reader thread. Its run method, on a
 * separate thread, performs the handshake, registers the device in the shared map, notifies the
 * callback and forwards each received frame to the server via offer. A debug thread forwards debug
 * frames the same way via offerDebug. Outgoing data goes through sendBytes(data, did), which looks
 * up the device and writes on its processor's socket.
 */
package com.seldatro.rcp.tcptransport;

import com.seldatro.rcp.m2mtcpclient.model.Device;
import com.seldatro.rcp.m2mtcpclient.model.DeviceList;
import com.seldatro.rcp.serialtransport.ByteMessage;
import com.seldatro.rcp.serialtransport.ByteMessageDID;
import com.seldatro.rcp.transport.ITransport;
import com.seldatro.rcp.transport.Transport;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServer extends Transport implements ITransport {
	private class SocketProcessor extends Transport implements Runnable, ITransport {

		private TcpServer owner;
		/**
		 * Volatile because the reader, debug and processor threads all poll it and any of them may
		 * set it.
		 */
		private volatile boolean receive_terminated = false;
		private ReceiveThread receiveThread;
		private ReceiveDebugThread receiveDebugThread;
		/**
		 * Refreshed only when a complete frame is received; the run loop disconnects after 300000
		 * ms (5 minutes) without one.
		 */
		private long lastDataTime;
		private final Socket csocket;

		/**
		 * Null until the handshake yields a valid IMEI, which is why logging and unregistering
		 * check it first.
		 */
		private Long did;

		class ReceiveDebugThread extends Thread {
			@Override
			public void run() {
				while (!receive_terminated) {
					// A null result is treated as nothing arriving within the wait, so the loop
					// just rechecks the flag.
					ByteMessage rcvMessage = receiveDebug(15000);
					if (rcvMessage == null) {
						continue;
					}
					ByteMessageDID msg = new ByteMessageDID(did);
					msg.setBytes(rcvMessage.getBytes());
					owner.offerDebug(msg);
				}
			}
		}

		class ReceiveThread extends Thread {
			private final Socket csocket;

			public ReceiveThread(Socket csocket) {
				this.csocket = csocket;
			}

			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				while (!receive_terminated) {
					try {
						int s = csocket.getInputStream().read(buffer);
						if (s > 0) {
							// Copies only the s bytes read, e.g. 37 of the 1024-byte buffer, so
							// stale bytes from earlier reads never reach frame parsing.
							processDID(Arrays.copyOfRange(buffer, 0, s), ANY);
						} else if (s < 0) {
							// End of stream becomes an exception so it takes the same shutdown
							// path as a socket error.
							throw new IOException();
						}
					} catch (Exception e) {
						if (did != null) {
							LOG.info("Close connection from {}", did);
						}

						receive_terminated = true;
						try {
							csocket.close();
						} catch (Exception e1) {
						}
						// Runs on this reader thread, which is why sp_stop_receive skips joining
						// it.
						sp_stop_receive();
						return;
					}
				}
			}
		}

		private SocketProcessor(TcpServer owner, Socket csocket, byte startOfFrame, byte endOfFrame) throws Throwable {
			super(startOfFrame, endOfFrame, true);
			this.csocket = csocket;
			this.owner = owner;
			lastDataTime = System.currentTimeMillis();
			// Started in the constructor so incoming bytes are consumed from the moment the socket
			// is accepted, before run sends the handshake.
			sp_start_receive();
		}

		public void run() {
			try {
				// Authentificate
				ProtocolMessage authMessage = new ProtocolMessage();
				// Handshake request: action 6, command 0 and a zeroed 20-byte payload. If no reply
				// arrives within the 15000 wait, the thrown exception drops the connection through
				// the catch.
				authMessage.setAction((byte) 6);
				authMessage.setCommand(0);
				authMessage.setProtocolVersion((byte) 0);
				authMessage.setData(new byte[20]);
				byte[] authData = ProtocolMessageCoder.encode(authMessage);
				sendBytes(authData);

				ByteMessage rcvMessage = receive(15000);
				if (rcvMessage == null) {
					throw new Exception();
				}
				ProtocolMessage message = ProtocolMessageCoder.decode(rcvMessage.getBytes());
				byte action = message.getAction();
				if (action == 7) {
					byte[] allData = message.getData();
					// Bytes 1 through 15 of the reply payload hold the IMEI, which must be exactly
					// 15 decimal digits; 15 digits always fit in a long.
					byte[] byteImei = ArrayUtils.subarray(allData, 1, 16);
					String strImei = new String(byteImei);
					if (strImei.matches("\\d{15}")) {
						ProtocolMessage authOk = new ProtocolMessage();
						authOk.setAction((byte) 6);
						authOk.setCommand(1);
						authOk.setProtocolVersion((byte) 0);
						authOk.setData(new byte[20]);
						byte[] authOkData = ProtocolMessageCoder.encode(authOk);
						LOG.info(Messages.getString("TcpServer.5") + strImei); //$NON-NLS-1$
						sendBytes(authOkData);
						did = Long.parseLong(strImei);

						Device device = deviceList.get(did);
						if (device == null) {
							device = new Device();
							device.setId(did);
							device.setAuthCode(did);
							device.setImei(strImei);
							device.setName("WRX (" + strImei + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							// A reconnecting device replaces its earlier connection. The map entry
							// still points at the old processor, so stopping it removes the entry
							// and calls cb.remove; this processor then puts it back and calls
							// cb.put.
							if (device.getSocket() != null) {
								((SocketProcessor) device.getSocket()).sp_stop_receive();
							}
						}

						device.setSocket(this);
						deviceList.put(did, device);
						cb.put(strImei);
						receiveDebugThread = new ReceiveDebugThread();
						receiveDebugThread.setName("ReceiveDebugThread");
						receiveDebugThread.start();
						while (!receive_terminated) {
							// The idle check runs once per loop pass, between receive waits of
							// 15000.
							if (System.currentTimeMillis() > (lastDataTime + 300000)) {
								LOG.info("Inactive timer disconnect {}", did);
								sp_stop_receive();
							}

							rcvMessage = receive(15000);
							if (rcvMessage == null) {
								continue;
							}
							lastDataTime = System.currentTimeMillis();
							ByteMessageDID msg = new ByteMessageDID(did);
							msg.setBytes(rcvMessage.getBytes());
							owner.offer(msg);
						}
						return;
					}
				} else {
					LOG.error(Messages.getString("TcpServer.6"));
				}
				// Reached when the reply is not action 7 or the IMEI is not 15 digits.
				sp_stop_receive();
			} catch (Exception e) {
				LOG.info("Error", e);
				sp_stop_receive();
			}
		}

		public void sp_stop_receive() {
			Device device = (did != null) ? deviceList.get(did) : null;
			// Only the processor currently stored for the device unregisters it, and remove(did,
			// device) succeeds only if the entry is unchanged. Stopping a replaced connection
			// therefore never drops the newer one or fires a second cb.remove.
			if (device != null && device.getSocket() == this && deviceList.remove(did, device)) {
				cb.remove(Long.toString(did));
			}
			close();
			receive_terminated = true;
			// The reader calls this method itself on socket errors, and joining a thread from
			// itself would wait forever, hence the current-thread check.
			if ((receiveThread != null) && (receiveThread.isAlive()) && (receiveThread != Thread.currentThread())) {
				try {
					receiveThread.join();
				} catch (InterruptedException e1) {
				}
			}
			if ((receiveDebugThread != null) && (receiveDebugThread.isAlive())) {
				try {
					receiveDebugThread.join();
				} catch (InterruptedException e1) {
				}
			}
		}

		private void sp_start_receive() {
			receive_terminated = false;
			receiveThread = new ReceiveThread(csocket);
			receiveThread.setName("TCPReceiveThread");
			receiveThread.start();
		}

		@Override
		public boolean close() {
			if (csocket != null && csocket.isConnected()) {
				try {
					csocket.close();
				} catch (IOException e) {
				}
			}
			return true;
		}

		@Override
		public boolean open(Object parameters) {
			return true;
		}

		@Override
		public boolean sendBytes(byte[] data) {
			if (csocket != null && csocket.isConnected()) {
				try {
					if (trace) {
						String out = "[";
						int count = 0;
						for (Byte b : data) {
							int value = b;
							if (value < 0) {
								value = 256 + value;
							}
							out = out + Integer.toHexString(value);
							count++;
							if (count != data.length) {
								out = out + ",";
							}
						}
						out = out + "]";
						LOG.info("OUT:" + out);
					}
					csocket.getOutputStream().write(data);
					return true;
				} catch (IOException e) {
					LOG.info("Error", e);
					// A write error ends the whole connection and unregisters the device.
					sp_stop_receive();
					return false;
				}
			}
			return false;
		}

		@Override
		public boolean isOpen() {
			if (csocket != null && csocket.isConnected()) {
				return true;
			}
			return false;
		}

		/**
		 * Only sendBytes(byte[]) carries data on a connection; the server routes sends by device
		 * id through its own sendBytes(data, did).
		 */
		@Override
		public boolean sendString(String data) {
			return false;
		}

		@Override
		public byte[] receiveBytes() {
			return null;
		}

		@Override
		public boolean sendBytes(byte[] data, Long did) {
			return false;
		}

		@Override
		public List<Long> getDids() {
			return null;
		}

		@Override
		public String getNameByDid(Long did) {
			return did.toString();
		}

	}

	final static Logger LOG = LoggerFactory.getLogger(TcpServer.class.getName());

	private Object sendLock = new Object();

	/**
	 * Volatile because stopServer sets it from another thread while the accept loop reads it.
	 */
	private volatile boolean server_terminated = false;
	private TcpServerParameters params;

	private ServerSocket ssocket;
	private ServerThread serverThread;
	private ICallback cb;

	/**
	 * Keyed by the IMEI as a Long; concurrent because processor threads add and remove entries
	 * while other threads read them.
	 */
	private Map<Long, Device> deviceList;

	public DeviceList getDeviceList() {
		DeviceList list = new DeviceList();
		// Returns a snapshot copy, so later connections or disconnections do not change the
		// returned list.
		list.setDevices(Collections.synchronizedList(new ArrayList<Device>()));
		list.getDevices().addAll(deviceList.values());
		return list;
	}

	public TcpServerParameters getParams() {
		return params;
	}

	public TcpServer(ICallback cb) {
		// The server itself parses no frames, so both frame bytes are 0; each connection gets the
		// protocol's start and end bytes instead.
		super((byte) 0, (byte) 0);
		this.cb = cb;
		deviceList = new ConcurrentHashMap<Long, Device>();
	}

	@Override
	public List<Long> getDids() {
		List<Long> ret = new ArrayList<Long>();
		ret.addAll(deviceList.keySet());
		return ret;
	}

	class ServerThread extends Thread {
		private final ServerSocket ssocket;
		private final TcpServer owner;

		public ServerThread(TcpServer owner, ServerSocket ssocket) {
			this.ssocket = ssocket;
			this.owner = owner;
		}

		@Override
		public void run() {
			LOG.info("Start service server");
			while (!server_terminated) {
				try {
					Socket s = ssocket.accept();
					LOG.info("Connected {} start thread", s.getRemoteSocketAddress().toString());
					// The processor is built on the accept thread, which starts its reader, and
					// its handshake then runs on a new thread. Throwable is caught because the
					// constructor declares it.
					new Thread(new SocketProcessor(owner, s, ProtocolMessageCoder.START_BYTE, ProtocolMessageCoder.END_BYTE)).start();
				} catch (Throwable e) {
					// Closing the server socket makes accept throw; a closed socket ends the loop,
					// while other errors are logged and accepting continues.
					if (ssocket.isClosed()) {
						break;
					}
					LOG.error("Accept error", e);
				}
			}
		}
	}

	private boolean stop_sps() {
		try {
			// ConcurrentHashMap iteration tolerates the entries each stop removes, so no
			// ConcurrentModificationException occurs.
			for (Device d : deviceList.values()) {
				if (d.getSocket() != null) {
					SocketProcessor sp = (SocketProcessor) d.getSocket();
					sp.sp_stop_receive();
				}
			}
			return true;
		} catch (Exception e) {
			LOG.error("Error while stop sps", e);
		}
		return true;
	}

	private boolean stopServer() {
		try {
			if (ssocket != null) {
				// Closed before the join so the accept thread leaves its blocking accept; joining
				// first would wait indefinitely.
				ssocket.close();
			}
		} catch (IOException e) {
			LOG.error("Error while stop ssocket", e);
		}
		if ((serverThread != null) && (serverThread.isAlive())) {
			server_terminated = true;
			try {
				serverThread.join();
			} catch (InterruptedException e1) {
			}
		}

		stop_sps();
		return true;
	}

	private boolean startServer(Object parameters) {
		// Any running server and its connections are stopped first, so open also acts as a
		// restart.
		stopServer();

		server_terminated = false;
		try {
			params = (TcpServerParameters) parameters;
			ssocket = new ServerSocket(params.getPort());
			serverThread = new ServerThread(this, ssocket);
			serverThread.setName("TCPServerThread");
			serverThread.start();
			LOG.debug(Messages.getString("TcpServer.10")); //$NON-NLS-1$
		} catch (IOException e) {
			// An IOException, such as a port already in use, reports failure; an argument that is
			// not TcpServerParameters throws ClassCastException instead.
			return false;
		}
		return true;
	}

	@Override
	public boolean close() {
		return stopServer();
	}

	@Override
	public boolean open(Object parameters) {
		return startServer(parameters);
	}

	@Override
	public boolean sendBytes(byte[] data) {
		return false;
	}

	@Override
	public boolean sendString(String data) {
		return false;
	}

	@Override
	public byte[] receiveBytes() {
		return null;
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		// One lock covers all devices, so sends to different devices are serialized too.
		synchronized (sendLock) {
			try {
				Device d = deviceList.get(did);
				if (d == null || d.getSocket() == null) {
					// Unknown or disconnected device ids return false rather than throwing.
					return false;
				}
				return d.getSocket().sendBytes(data);
			} catch (Exception e) {
				LOG.error("Error while write sp", e);
				return false;
			}
		}
	}

	@Override
	public boolean isOpen() {
		// Open means the accept thread is still running.
		if (serverThread != null && serverThread.isAlive()) {
			return true;
		}
		return false;
	}

	@Override
	public String getNameByDid(Long did) {
		Device d = deviceList.get(did);
		if (d != null) {
			return d.getName();
		}
		return "Unknown";
	}

}
