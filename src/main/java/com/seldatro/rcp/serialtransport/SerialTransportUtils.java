/*
 * Lists the serial port names jSSC finds on this machine.
 */
package com.seldatro.rcp.serialtransport;

import jssc.SerialPortList;

public class SerialTransportUtils {

	public static String[] getPortList() {
		return SerialPortList.getPortNames();
	}

}
