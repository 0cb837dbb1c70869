/*
 * Host and port, both fixed at construction, that a client transport's open call connects to, as
 * the tests pass them.
 */
package com.seldatro.rcp.m2mtcpclient;

public class TcpClientParameters {
	private final String host;
	private final int port;

	public TcpClientParameters(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
