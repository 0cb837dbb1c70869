/*
 * Shared contract of the transports: open takes a parameter object whose type depends on the
 * transport, and devices are addressed by Long ids that getNameByDid turns into display names.
 */
package com.seldatro.rcp.transport;

import java.util.List;

public interface ITransport {

	public boolean open(Object parameters) throws Exception;
	public boolean close();
	public boolean isOpen();
	public boolean sendBytes(byte[] data);
	public boolean sendBytes(byte[] data, Long did);
	public boolean sendString(String data);
	public byte[] receiveBytes();
	public List<Long> getDids();
	public String getNameByDid(Long did);
}
