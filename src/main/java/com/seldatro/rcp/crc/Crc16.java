/*
 * Folds each byte into a 16-bit register one bit at a time, so the result always lies in 0..0xFFFF
 * and an empty list gives 0xFFFF.
 */
package com.seldatro.rcp.crc;

import java.util.List;

/**
 * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
 */
public class Crc16 {

	public static int crc16Block(List<Byte> data) {
		int crc = 0xFFFF;
		for (Byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
