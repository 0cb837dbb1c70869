/*
 * Carries framed bytes over a serial port through jSSC and exposes it as a transport with one
 * fixed device id, -1. open closes any earlier port, opens the named port and applies the
 * SerialParameters. When an end-of-frame byte is set, it also registers a listener that passes
 * every received chunk to the inherited processDID. Writes are serialized by a lock and, under CTS
 * flow control, paced byte by byte against the CTS line. The serialPort field is shared by all
 * methods and is null before open and after a successful close, so the line helpers need an open
 * port.
 */
package com.seldatro.rcp.serialtransport;

import com.seldatro.rcp.transport.ITransport;
import com.seldatro.rcp.transport.Transport;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialTransport extends Transport implements ITransport {
	final static Logger LOG = LoggerFactory.getLogger(SerialTransport.class.getName());

	// SerialPort instance
	private SerialPort serialPort;
	/**
	 * Kept here as well as in the superclass because open uses it to decide whether to install the
	 * event listener; zero means no listener.
	 */
	private byte endOfFrame;
	private SerialParameters serialParameters;

	/**
	 * Always holds the single entry -1, since a serial link reaches one peer; getDids returns this
	 * same list.
	 */
	private List<Long> dids;

	class SerialPortReader implements SerialPortEventListener {
		public void serialEvent(SerialPortEvent event) {
			if (event.isRXCHAR()) {
				try {
					int size = event.getEventValue();
					// Reads exactly the count the RXCHAR event reported, so each event drains what
					// was buffered at that moment.
					byte[] buffer = serialPort.readBytes(size);
					processDID(buffer, ANY);
				} catch (SerialPortException e) {
					LOG.error("Serial port EXCEPTION", e);
				}
			}
		}
	}

	@Override
	public boolean close() {
		if (serialPort != null && serialPort.isOpened()) {
			try {
				LOG.info("Close port {}", serialPort.getPortName());
				clearReceiveQueue();
				serialPort.closePort();
				LOG.info("Close port success {}", serialPort.getPortName());
				// Nulling the field makes isOpen report closed and lets a later open proceed; if
				// closePort throws, the field stays set and false is returned.
				serialPort = null;
			} catch (SerialPortException e) {
				LOG.error("Close port EXCEPTION", e);
				return false;
			}
		}
		return true;
	}

	public SerialTransport(byte startOfFrame, byte endOfFrame, boolean debug) {
		super(startOfFrame, endOfFrame, debug);
		this.endOfFrame = endOfFrame;

		dids = new ArrayList<Long>();
		dids.add(-1L);
	}

	public boolean open(Object parameters) {
		serialParameters = (SerialParameters) parameters;
		// If the earlier port cannot be closed, open fails without creating a new SerialPort.
		if (!close()) {
			return false;
		}

		// Create new connection
		serialPort = new SerialPort(serialParameters.getName());
		try {
			serialPort.openPort();
			// With an end-of-frame byte of zero no listener is installed, and incoming data is
			// read only by calling receiveBytes.
			if (endOfFrame != 0) {

				serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
				serialPort.addEventListener(new SerialPortReader());
			}
			serialPort.setParams(serialParameters.getBaudrate(), serialParameters.getDatabits(),
					serialParameters.getStopbits(), serialParameters.getParity());

			if (serialParameters.isCtsControl()) {
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
			} else {
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}

		} catch (SerialPortException e) {
			LOG.error("Open port EXCEPTION", e);
			// Releases the half-configured port so a later open is not refused by it; the failure
			// is still reported as false.
			close();
			return false;
		}
		return true;
	}

	private Object sendLock = new Object();

	@Override
	public boolean sendBytes(byte[] data) {
		synchronized (sendLock) {
			try {
				if (trace) {
					String out = "[";
					int count = 0;
					for (Byte b : data) {
						int value = b;
						if (value < 0) {
							// Maps signed bytes to 0..255 for the hex trace: -1 becomes 255 and
							// prints as ff, and values below 16 print a single digit.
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
				if (serialParameters.isCtsControl()) {
					for (Byte b : data) {
						// Each byte gets its own 2000 ms deadline while CTS is polled every 100
						// ms. A timeout or interrupt returns false and drops the rest of the
						// frame, possibly after earlier bytes were already written.
						long endTime = System.currentTimeMillis() + 2000;
						// getCts returns -1 when the status read fails, which is not 0, so in that
						// case the byte is written without waiting.
						while (getCts() == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return false;
							}
							if (System.currentTimeMillis() > endTime) {
								return false;
							}
						}
						serialPort.writeByte(b);
					}
					return true;
				}
				serialPort.writeBytes(data);
				return true;
			} catch (Exception e) {
				LOG.error("Send bytes EXCEPTION", e);
				return false;
			}
		}
	}

	@Override
	public boolean sendString(String data) {
		return sendBytes(data.getBytes());
	}

	@Override
	public byte[] receiveBytes() {
		try {
			return serialPort.readBytes();
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		if (serialPort != null && serialPort.isOpened()) {
			return true;
		}
		return false;
	}

	public int getCts() {
		int cts = -1;
		try {
			// jSSC returns line states in the order CTS, DSR, RING, RLSD, so index 0 is CTS; -1
			// remains if the read throws.
			cts = serialPort.getLinesStatus()[0];
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
		}
		return cts;
	}

	public boolean getCTS() throws Exception {
		try {
			return serialPort.isCTS();
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			throw new Exception(e.getMessage());
		}

	}

	public boolean getDSR() throws Exception {
		try {
			return serialPort.isDSR();
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			throw new Exception(e.getMessage());
		}
	}

	public int[] getLines() throws Exception {
		return serialPort.getLinesStatus();
	}

	public boolean getRING() throws Exception {
		try {
			return serialPort.isRING();
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			throw new Exception(e.getMessage());
		}
	}

	public boolean getRLSD() throws Exception {
		try {
			return serialPort.isRLSD();
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			throw new Exception(e.getMessage());
		}
	}

	public SerialParameters getSerialParameters() {
		return serialParameters;
	}

	public boolean setRts(boolean enabled) {
		try {
			serialPort.setRTS(enabled);
			return true;
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			return false;
		}
	}

	public boolean setDTR(boolean enabled) {
		try {
			serialPort.setDTR(enabled);
			return true;
		} catch (SerialPortException e) {
			LOG.error("Serial port EXCEPTION", e);
			return false;
		}
	}

	@Override
	public boolean sendBytes(byte[] data, Long did) {
		return sendBytes(data);
	}

	@Override
	public List<Long> getDids() {
		return dids;
	}

	@Override
	public String getNameByDid(Long did) {
		return "serial";

	}

}
