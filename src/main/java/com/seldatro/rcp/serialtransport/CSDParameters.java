/*
 * Serial line settings plus the number that a data call dials, as the modem tests pass them to the
 * CSD transport.
 */
package com.seldatro.rcp.serialtransport;

public class CSDParameters extends SerialParameters {
	private final String telNumber;

	public CSDParameters(String name, int baudrate, int databits, int stopbits, int parity, boolean ctsControl,
			String telNumber) {
		super(name, baudrate, databits, stopbits, parity, ctsControl);
		this.telNumber = telNumber;
	}

	public String getTelNumber() {
		return telNumber;
	}
}
