/*
 * Lets one thread wait, by polling, for a yes/no answer that another thread delivers. The waiter
 * calls isOk, which checks every 100 ms until setOk supplies the value or the deadline passes;
 * clear resets everything to "no answer, false".
 */
package com.seldatro.rcp.m2mtcpclient;

public class ConcurrentResult {
	private volatile boolean result;
	private volatile boolean resultReceived;
	private volatile boolean waitTimeout;
	private long timeout;
	private long endtime;

	public ConcurrentResult() {
		clear();
	}
	
	/**
	 * Returns the delivered value, or on timeout or interruption sets waitTimeout and returns the
	 * current result, which stays false after clear. reset pushes out the deadline by the last
	 * timeout.
	 */
	public boolean isOk(long timeout) {
		this.timeout = timeout;
		endtime = System.currentTimeMillis() + this.timeout;
		try {
			while (endtime > System.currentTimeMillis()) {
				if (resultReceived) {
					waitTimeout = false;
					return result;
				}
				if (waitTimeout) {
					break;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {			
		}
		waitTimeout = true;
		return result;
	}

	public boolean checkOk() {
		return result;
	}

	public boolean isTimeout() {
		return waitTimeout;
	}

	public void setOk(boolean value) {
		result = value;
		resultReceived = true;
	}
	
	public void clear() {
		resultReceived = false;
		waitTimeout = false;
		result = false;
	}
	
	public void reset() {
		endtime = System.currentTimeMillis() + timeout;
	}
}
