package com.seldatro.rcp.stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a GSM modem and the device it calls or texts, not the modem itself, on the far end
 * of a pseudo-terminal pair. ATD to the answering number connects, and in data mode the device
 * sends every byte back until +++; any other number gives NO CARRIER. An SMS sent with AT+CMGS to a
 * quoted number, as text mode asks, is answered by the device into the store that AT+CMGL lists:
 * COMMAND when it starts with the device's password, WRONG when not. Arguments: port
 * answering-number sms-password
 */
public class Modem implements Runnable {
	private final String port;
	private final String number;
	private final String password;
	private final List<String> store = new ArrayList<String>();

	public Modem(String port, String number, String password) {
		this.port = port;
		this.number = number;
		this.password = password;
	}

	public void run() {
		try (RandomAccessFile line = new RandomAccessFile(port, "rw")) {
			boolean dataMode = false;
			boolean smsText = false;
			StringBuilder input = new StringBuilder();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = line.read(buffer)) > 0) {
				String received = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
				if (dataMode) {
					if (received.contains("+++")) {
						dataMode = false;
						reply(line, "OK");
					} else {
						line.write(buffer, 0, n);
					}
					continue;
				}
				for (char c : received.toCharArray()) {
					if (smsText && c == 26) {
						smsText = false;
						store.add(input.toString().startsWith(password + ";") ? "COMMAND ACCEPTED" : "WRONG PASSWORD");
						reply(line, "OK");
						input.setLength(0);
					} else if (!smsText && c == '\r') {
						String command = input.toString().trim();
						input.setLength(0);
						System.out.println("AT command: " + command);
						if (command.startsWith("ATD")) {
							dataMode = command.substring(3).equals(number);
							reply(line, dataMode ? "CONNECT 9600" : "NO CARRIER");
						} else if (command.startsWith("AT+CMGS=\"")) {
							smsText = true;
							line.write("\r\n> ".getBytes(StandardCharsets.ISO_8859_1));
						} else if (command.startsWith("AT+CMGL=")) {
							for (int i = 0; i < store.size(); i++) {
								reply(line, "+CMGL: " + (i + 1) + ",\"REC UNREAD\",\"" + number + "\",,\"\"\r\n" + store.get(i));
							}
							reply(line, "OK");
						} else if (command.startsWith("AT+CMGD=")) {
							// AT+CMGD here empties the whole store whatever index is given, unlike
							// a 3GPP 27.005 modem, which deletes only the message at that index.
							store.clear();
							reply(line, "OK");
						} else {
							reply(line, command.equals("ATH") || command.startsWith("AT+CMGF=") ? "OK" : "ERROR");
						}
					} else if (smsText || c != '\n') {
						input.append(c);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Modem line closed: " + e.getMessage());
		}
	}

	private static void reply(RandomAccessFile line, String text) throws IOException {
		line.write(("\r\n" + text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void main(String[] args) {
		System.out.println("Modem stand-in on " + args[0] + ", answering " + args[1]);
		new Modem(args[0], args[1], args[2]).run();
	}
}
