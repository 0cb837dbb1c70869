/*
 * Call settings plus a password; the modem test expects a command answer with the right one and a
 * refusal with a wrong one.
 */
package com.seldatro.rcp.serialtransport;

public class SMSParameters extends CSDParameters {
	private final String password;

	public SMSParameters(String name, int baudrate, int databits, int stopbits, int parity, boolean ctsControl,
			String telNumber, String password) {
		super(name, baudrate, databits, stopbits, parity, ctsControl, telNumber);
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
