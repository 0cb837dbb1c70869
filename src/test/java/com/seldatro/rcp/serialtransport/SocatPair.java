/*
 * Starts socat with two raw pseudo-terminals without echo, linked at the given paths made
 * absolute, and waits up to 5 s for both links to appear; close kills socat and waits for it to
 * exit.
 */
package com.seldatro.rcp.serialtransport;

import java.io.File;

/**
 * A serial line for the tests: two linked pseudo-terminals made by socat.
 */
class SocatPair implements AutoCloseable {
	final String near;
	final String far;
	private final Process socat;

	SocatPair(String near, String far) throws Exception {
		this.near = new File(near).getAbsolutePath();
		this.far = new File(far).getAbsolutePath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + this.near, "pty,raw,echo=0,link=" + this.far)
				.inheritIO().start();
		// Polls every 100 ms for at most 50 tries and returns either way, even if the links never
		// appear.
		for (int i = 0; i < 50 && !(new File(this.near).exists() && new File(this.far).exists()); i++) {
			Thread.sleep(100);
		}
	}

	public void close() throws Exception {
		socat.destroy();
		socat.waitFor();
	}
}
