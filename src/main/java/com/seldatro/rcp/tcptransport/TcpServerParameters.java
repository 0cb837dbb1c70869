/*
 * Holds the immutable TCP port the server listens on.
 */
package com.seldatro.rcp.tcptransport;

public class TcpServerParameters {
	private final int port;

	public TcpServerParameters(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}
}
