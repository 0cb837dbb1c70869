/*
 * Runs a TCP client link to a server and turns its byte stream into framed messages. A background
 * read thread connects, retrying every 2 s until terminated, and passes each chunk it reads to
 * processTcp. processTcp builds frames between TcpProtocol's start and end bytes and decodes them.
 * Raw data goes to Transport.processDID, a device list replaces deviceList and answers authFlag,
 * and a force-disconnect command calls close. open starts the thread and waits for a connection,
 * sendBytes reconnects on demand and serializes writes, and authenticate sends group info whose
 * answer arrives later through authFlag.
 */
package com.seldatro.rcp.m2mtcpclient;

import com.seldatro.rcp.m2mtcpclient.model.Device;
import com.seldatro.rcp.m2mtcpclient.model.DeviceList;
import com.seldatro.rcp.m2mtcpclient.model.GroupInfo;
import com.seldatro.rcp.m2mtcpclient.model.ICommands;
import com.seldatro.rcp.m2mtcpclient.rpc.RpcMarshaller;
import com.seldatro.rcp.m2mtcpclient.rpc.RpcUnmarshaller;
import com.seldatro.rcp.serialtransport.ByteMessage;
import com.seldatro.rcp.tcptransport.ICallback;
import com.seldatro.rcp.transport.ITransport;
import com.seldatro.rcp.transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M2M24ClientTransport extends Transport implements ITransport {

	private final static Logger LOG = LoggerFactory.getLogger(M2M24ClientTransport.class.getName());

	private Object sendLock;
	private volatile Socket socket;
	private Thread readThread;
	private volatile boolean terminated;

	private TcpClientParameters tcpClientParameters;

	private ByteMessage tcpByteMessage;
	private byte startOfFrame;
	private byte endOfFrame;
	private boolean frameStarted;
	private DeviceList deviceList;

	/**
	 * Set true by a non-empty device list reply and false by an empty one; cleared when close
	 * finds a socket to close.
	 */
	public ConcurrentResult authFlag;

	private ICallback cb;

	/**
	 * The frame byte arguments go only to the superclass; this class frames TCP data with the
	 * TcpProtocol constants.
	 */
	public M2M24ClientTransport(ICallback cb, byte startOfFrame, byte endOfFrame) {
		super(startOfFrame, endOfFrame, true);
		this.terminated = false;
		this.tcpByteMessage = new ByteMessage();
		this.startOfFrame = TcpProtocol.START_BYTE;
		this.endOfFrame = TcpProtocol.END_BYTE;
		this.frameStarted = false;
		this.sendLock = new Object();
		this.authFlag = new ConcurrentResult();
		this.cb = cb;
		deviceList = new DeviceList();
		// An empty list, so getDids and getNameByDid work before any device list has arrived.
		deviceList.setDevices(Collections.synchronizedList(new ArrayList<Device>()));
	}

	public DeviceList getDeviceList() {
		return deviceList;
	}

	@Override
	public List<Long> getDids() {
		List<Long> ret = new ArrayList<>();
		// On any exception the ids collected so far are returned.
		try {
			for (Device d : deviceList.getDevices()) {
				ret.add(d.getId());
			}
			return ret;
		} catch (Exception e) {

		}
		return ret;
	}

	/* Поток опроса TCP сессии. */
	class ReadThread implements Runnable {
		@Override
		public void run() {
			InputStream inStream;
			final byte[] buffer = new byte[4096];
			// Each pass makes a new socket with a 5 s connect timeout; after a failed connect it
			// waits 2 s and tries again.
			while (!terminated) {
				socket = new Socket();
				try {
					socket.connect(
							new InetSocketAddress(tcpClientParameters.getHost(), tcpClientParameters.getPort()), 5000);
				} catch (Exception e) {
					LOG.error("Error", e);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				while (!terminated) {
					try {
						inStream = socket.getInputStream();
						// read blocks. It returns -1 at end of stream, which the else branch
						// treats as a dropped link: it closes the socket and reconnects unless
						// terminated.
						int len = inStream.read(buffer);
						if (len > 0) {
							processTcp(Arrays.copyOf(buffer, len));
						} else {
							LOG.debug("Rvc len 0");
							socket.close();
							socket = null;
							break;
						}
					} catch (IOException e) {
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						socket = null;
						break;
					}
				}
			}
		}
	}

	/* Процедура разбора принятого входного потока. При обнаружении целого
	 * сообщения вызывает процедуру разбора бинарных данных или
	 * обработки команды сервера. */
	protected void processTcp(byte[] data) {
		// Example: the bytes 0x05 0xAB 0x01 0x02 0xCD drop 0x05 as outside a frame and hand [0x01,
		// 0x02] to decode. A frame may span several calls because the buffer and frameStarted
		// persist between them.
		for (byte b : data) {
			if (startOfFrame != 0 && b == startOfFrame) {
				tcpByteMessage.clear();
				frameStarted = true;
			} else if (b == endOfFrame) {
				if (tcpByteMessage.getBytes().size() > 0) {
					// decode returns null for a short frame or a CRC mismatch, so such frames are
					// discarded without notice.
					TcpMessage tcpMessage = TcpProtocol.decode(tcpByteMessage.getBytes());
					if (tcpMessage != null) {
						if (tcpMessage.getCommand() == ICommands.RAW_DATA) {
							super.processDID(tcpMessage.getData(), tcpMessage.getDeviceId());
						} else if (tcpMessage.getCommand() == ICommands.DEVICE_LIST) {
							try {
								boolean result = false;
								deviceList = RpcUnmarshaller.getDeviceList(new String(tcpMessage.getData(), StandardCharsets.UTF_8));
								if (deviceList.size() > 0) {
									result = true;
								}
								ArrayList<String> imeis = new ArrayList<>();
								for (Device d : deviceList.getDevices()) {
									imeis.add(d.getImei());
								}
								// Setting the flag first releases any thread polling authFlag.isOk
								// before the callback runs.
								authFlag.setOk(result);
								cb.init(imeis);
								if (result) {
									LOG.info(Messages.getString("M2M24ClientTransport.2")); //$NON-NLS-1$
								}
							} catch (JAXBException e) {
								LOG.error("Unmarshall error", e);
							}
						} else if (tcpMessage.getCommand() == ICommands.FORCE_DISCONNECT) {
							LOG.info(Messages.getString("M2M24ClientTransport.4")); //$NON-NLS-1$
							// When called from the read thread, close skips the join on itself,
							// and the outer loop ends because terminated is now set.
							close();
						}
					}
					tcpByteMessage = new ByteMessage();
				}
				frameStarted = false;
			} else {
				if (startOfFrame == 0) {
					tcpByteMessage.addByte(b);
				} else if (frameStarted) {
					tcpByteMessage.addByte(b);
				}
			}
		}
	}

	/* Авторизация текущего соединения. Передает серверу сведения об авторизируемой группе. */
	public boolean authenticate(GroupInfo groupInfo) {
		try {
			final String groupInfoMarshalled = RpcMarshaller.getGroupInfo(groupInfo);
			// Group info carries device id 0 and is encoded here, because sendBytes writes
			// non-RAW_DATA commands unchanged.
			TcpMessage tcpMessage = new TcpMessage(0L, ICommands.GROUP_INFO, groupInfoMarshalled.getBytes(StandardCharsets.UTF_8));
			byte[] codedMessage = TcpProtocol.encode(tcpMessage);
			// Success means only that the bytes were written; the server's verdict arrives later
			// as a DEVICE_LIST frame.
			if (!sendBytes(codedMessage, ICommands.GROUP_INFO, -1L)) {
				LOG.error("Sending data error");
				return false;
			}

		} catch (JAXBException e) {
			LOG.error("Marshall error", e);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean close() {
		LOG.info("Close socket");
		// Setting terminated stops both read loops. Closing the socket makes a blocked read throw,
		// so the thread can see the flag.
		terminated = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ioe) {
				LOG.error("Close socket error", ioe);
			} finally {
				authFlag.clear();
			}
		}

		// Waits for the read thread to finish, except on the read thread itself, where joining
		// would never return.
		if (readThread != null && readThread != Thread.currentThread()) {
			try {
				readThread.join();
			} catch (InterruptedException ie) {
				return true;
			} finally {
				clearReceiveQueue();
			}
		}
		return true;
	}

	@Override
	public boolean open(Object parameters) {
		this.tcpClientParameters = (TcpClientParameters) parameters;
		terminated = false;
		// A live read thread, perhaps sleeping between connect retries, is reused with the new
		// parameters.
		if (readThread == null || !readThread.isAlive()) {
			readThread = new Thread(new ReadThread());
			readThread.setName("TCP Read thread");
			readThread.start();
		}
		// Polls every 200 ms for up to 4 s. On failure close sets terminated, which also stops the
		// read thread's retries.
		long endTime = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < endTime) {
			try {
				if (!isOpen()) {
					Thread.sleep(200);
				} else {
					return true;
				}
			} catch (InterruptedException e) {
			}
		}
		close();
		return false;
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		// Reconnects on demand with the last parameters given to open.
		if (!isOpen()) {
			open(tcpClientParameters);
		}
		return sendBytes(data, ICommands.RAW_DATA, did);
	}

	public boolean sendBytes(byte[] data, short command, Long did) {
		if (!isOpen()) {
			open(tcpClientParameters);
		}
		// The lock stops two threads from interleaving frames on the stream. The state is checked
		// again inside the lock because the link can drop after the first check.
		synchronized (sendLock) {
			if (!isOpen()) {
				return false;
			}
			try {
				final OutputStream outStream = socket.getOutputStream();
				// Only RAW_DATA payloads are framed here; any other command must arrive as an
				// already encoded frame.
				if (command == ICommands.RAW_DATA) {
					final TcpMessage message = new TcpMessage(did, ICommands.RAW_DATA, data);
					final byte[] rawDataStuffed = TcpProtocol.encode(message);
					outStream.write(rawDataStuffed);
				} else {
					outStream.write(data);
				}
				outStream.flush();
				return true;
			} catch (Throwable e) {
				return false;
			}
		}
	}

	@Override
	public boolean isOpen() {
		Socket s = socket;
		if (s != null && s.isConnected() && !s.isClosed()) {
			return true;
		}
		return false;
	}

	/**
	 * The plain send and receive methods are not supported by this transport and always report
	 * failure or null.
	 */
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
	public String getNameByDid(Long did) {
		if (deviceList != null) {
			for (Device d: deviceList.getDevices()) {
				// did is unboxed for the comparison, so a null did throws NullPointerException.
				if (d.getId() == did.longValue()) {
					return d.getName() + " (IMEI: " + d.getImei() + ")";
				}
			}
		}
		return "Unknown";
	}
}
