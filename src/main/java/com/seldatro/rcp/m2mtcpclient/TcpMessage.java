/*
 * Holds one decoded or to-be-encoded frame: a 64-bit device id, a 16-bit command code and the
 * payload bytes, fixed at construction.
 */
package com.seldatro.rcp.m2mtcpclient;

public class TcpMessage {
    private final long deviceId;
    private final short command;
    private final byte[] data;

    public TcpMessage(long deviceId, short command, byte[] data) {
        this.deviceId = deviceId;
        this.command = command;
        this.data = data;
    }
    
    public long getDeviceId() {
        return this.deviceId;
    }

    public byte[] getData() {
        return this.data;
    }
    
    public short getCommand() {
        return this.command;
    }
}
