/*
 * Mutable holder for one message that ProtocolMessageCoder fills when decoding and reads when
 * encoding.
 */
package com.seldatro.wrxprotocol;

/**
 * One message of the WRX device protocol.
 */
public class ProtocolMessage {
	private byte protocolVersion;
	private byte action;
	/**
	 * Held as an int, but only its low byte is encoded, and decoding stores that byte
	 * sign-extended, so 0xA0 comes back as -96.
	 */
	private int command;
	/**
	 * Starts empty, so a message whose data was never set still encodes.
	 */
	private byte[] data = new byte[0];

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public byte getAction() {
		return action;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
