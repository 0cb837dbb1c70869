/*
 * Settings for opening a serial port, fixed at construction: device path, speed, data and stop
 * bits, a parity code and whether CTS flow control is used.
 */
package com.seldatro.rcp.serialtransport;

public class SerialParameters {
	/**
	 * Path of the port device, such as the absolute socat link that the tests pass in.
	 */
	private final String name;
	private final int baudrate;
	private final int databits;
	private final int stopbits;
	/**
	 * Passed as a plain int code; every test uses 0.
	 */
	private final int parity;
	/**
	 * The serial tests run the same exchange with this both false and true and expect identical
	 * results.
	 */
	private final boolean ctsControl;

	public SerialParameters(String name, int baudrate, int databits, int stopbits, int parity, boolean ctsControl) {
		this.name = name;
		this.baudrate = baudrate;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
		this.ctsControl = ctsControl;
	}

	public String getName() {
		return name;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public int getDatabits() {
		return databits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public int getParity() {
		return parity;
	}

	public boolean isCtsControl() {
		return ctsControl;
	}
}
