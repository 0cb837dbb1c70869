/*
 * Serial-port transport that talks to a GSM modem with AT commands and turns outgoing protocol
 * frames into text SMS. open configures the port and switches the modem to text mode. sendBytes
 * strips the frame's outer bytes, decodes a ProtocolMessage and passes it to sendPM, which builds
 * the message text and sends it through sendSMS. Every AT exchange goes through sendCommand, which
 * writes to the port and polls it for a reply, and sends are serialised on sendLock.
 */
package com.seldatro.rcp.serialtransport;

import com.seldatro.rcp.transport.ITransport;
import com.seldatro.rcp.transport.Transport;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSTransport extends Transport implements ITransport
{
	public static final Logger LOG = LoggerFactory.getLogger(SMSTransport.class.getName());
	
	private Object sendLock = new Object();
	private SerialPort serialPort;
	private SMSParameters smsParameters;
	private List<Long> dids;

	// Commands
	public static final byte WRX_SMS_CLIENT 	= (byte)0xA0;
	/**
	 * These codes and WRX_SMS_CLIENT run from 0xA0 to 0xAF; sendPM acts only on WRX_SMS_CLIENT.
	 */
	public static final byte WRX_SMS_SERVICE 	= (byte)0xA1;
	public static final byte WRX_SMS_IPSERVICE 	= (byte)0xA2;

	public static final byte WRX_SMS_SIM1APN 	= (byte)0xA3;
	public static final byte WRX_SMS_SIM2APN 	= (byte)0xA4;

	public static final byte WRX_SMS_SIM1LOGIN 	= (byte)0xA5;
	public static final byte WRX_SMS_SIM2LOGIN 	= (byte)0xA6;

	public static final byte WRX_SMS_SIM1PAS 	= (byte)0xA7;
	public static final byte WRX_SMS_SIM2PAS 	= (byte)0xA8;

	public static final byte WRX_SMS_DEFAULT 	= (byte)0xA9;
	public static final byte WRX_SMS_RESET 		= (byte)0xAA;
	public static final byte WRX_SMS_FACTORYRST = (byte)0xAB;

	public static final byte WRX_SMS_PASS 		= (byte)0xAC;

	public static final byte WRX_SMS_OUT1 		= (byte)0xAD;

	public static final byte WRX_SMS_IN1 		= (byte)0xAE;

	public static final byte WRX_SMS_INITLINK 	= (byte)0xAF;
	
	public SMSTransport(byte sof, byte eof, boolean trace)
	{
		super(sof, eof, trace);
		
		dids = new ArrayList<Long>();
		// A single device ID of -1 is reported through getDids.
		dids.add(-1L);
	}
	
	@Override
	public boolean close()
	{
		if(serialPort != null && serialPort.isOpened() == true)
		{
			try
			{
				serialPort.closePort();
				serialPort = null;
				clearReceiveQueue();
			} catch (SerialPortException e)
			{
				return false;
			}
		}
		return true;
	}

	private String sendCommand(String command, String[] response, int timeout) throws Exception
	{
		command += "\r";
		return sendCommand(command.getBytes(), response, timeout);
	}
	
	/**
	 * Index 0 of arrResponse returns the text received so far, and a later match or ERROR throws.
	 * A write failure or timeout gives null. The port is written and read directly, without the
	 * lock.
	 */
	private String sendCommand(byte[] command, String[] arrResponse, int timeout) throws Exception
	{
		boolean result = serialPort.writeBytes(command);
		if(result == true)
		{
			String received = "";
			
		   	long endTime = System.currentTimeMillis() + timeout;
		   	
    		// When readBytes returns null, the loop sleeps 100 ms before polling again.
    		while(System.currentTimeMillis() < endTime)
			{
				byte[] rcvBytes = serialPort.readBytes();
				if(rcvBytes != null)
				{
					received += new String(rcvBytes);
					int i=0;
					for (String response : arrResponse)
					{
						if(received.indexOf(response) != -1)
						{
							if(i==0)
							{
								return received;
							}
							else
							{
								//error
								throw(new Exception(response));
							}
						}
						i++;
					}
					if(received.indexOf("ERROR") != -1)
					{
						//error
						throw(new Exception("ERROR"));
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean open(Object parameters) throws Exception
	{
		smsParameters = (SMSParameters) parameters;
		
		// Any earlier port is closed first; open returns false only if that close fails.
		if(close() == false)
		{
			return false;
		}
		
		serialPort = new SerialPort(smsParameters.getName());
		try
		{
			serialPort.openPort();
			serialPort.setParams(smsParameters.getBaudrate(), smsParameters.getDatabits(), smsParameters.getStopbits(), smsParameters.getParity());
			if(smsParameters.isCtsControl() == true)
			{
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
			}
			else
			{
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
			// Switches the modem to text mode with AT+CMGF=1; a missing OK is ignored.
			changeSMSMode();
			return true;
		} catch (SerialPortException e)
		{
			close();
			throw new Exception(Messages.getString("CSDTransport.14")+" "+smsParameters.getName());
		}
	}
	
	private void clearSMS(){
		// AT+CMGD with delete flag 2 removes stored read and sent messages; the index is then
		// ignored.
		String clear = "AT+CMGD=1,2";
		String[] respond = {"OK"};
		try
		{
			sendCommand(clear, respond, 1000);
		} catch (Exception e)
		{
		}
	}
	
	private void changeSMSMode(){
		String clear = "AT+CMGF=1";
		String[] respond = {"OK"};
		try
		{
			sendCommand(clear, respond, 1000);
		} catch (Exception e)
		{
		}
	}
	
	private boolean sendSMS(String sms){
		boolean sent = false;
		String number = smsParameters.getTelNumber();
		String commandNumber = "AT+CMGS=\""+number+"\"";
		// Type of number 145 marks an international number and 129 any other, so a number starting
		// with + gets ,145.
		commandNumber += number.startsWith("+")?",145":",129";
		
		try
		{
			// The modem answers the number with a > prompt before it takes the text.
			String[] response = {">"};
			String at = sendCommand(commandNumber, response, 1000);
			if(at!=null){
				String[] okResponse = {"OK"};
				byte[] byteSMS = sms.getBytes();
				byte[] byteSMSend = new byte[byteSMS.length+1];
				for(int i=0;i<byteSMS.length;i++)
					byteSMSend[i] = byteSMS[i];
				byteSMSend[byteSMS.length] = 26; //CTRL+Z
				// OK is awaited for up to 10 s after the text is sent.
				at = sendCommand(byteSMSend, okResponse, 10000);
				if(at !=null){
					// The SMS counts as sent once OK arrives; the polling below never changes the
					// result.
					sent = true;
					// For up to 30 s the stored messages are listed. A listing containing COMMAND
					// or WRONG is printed to standard output and ends the wait.
					long endTime = System.currentTimeMillis() + 30000;
					while(System.currentTimeMillis() < endTime)
					{
						String atResp = sendCommand("AT+CMGL=\"ALL\"", okResponse, 1000);
						if(atResp !=null)
						{
							if(atResp.contains("COMMAND")){
								System.out.println(atResp);
								break;
							}
							else if(atResp.contains("WRONG")){
								System.out.println(atResp);
								break;
							}
						}
					}
				}
			}
		} catch (Exception e){
			// Any exception, including an ERROR reply, is logged. sent stays false unless the
			// exception came after OK.
			LOG.error("Send SMS error", e);
		}
		return sent;
	}
	
	private boolean sendPM(ProtocolMessage pm)
	{
		boolean ret = false;
		
		String send = null;
        switch(pm.getCommand())
        {
	    	case WRX_SMS_CLIENT:
	    		send = "CLIENT="+new String(pm.getData(), StandardCharsets.UTF_8);
	    		break;
	    }
		// Commands other than WRX_SMS_CLIENT send nothing and return false.
		if(send!=null){
			clearSMS();
			// Stored SMS are deleted first. The text is the password, a semicolon and the command,
			// so password 1234 with data abc gives 1234;CLIENT=abc.
			ret = sendSMS(smsParameters.getPassword()+";"+send);
		}
		return ret;
	}

	@Override
	public boolean sendBytes(byte[] data)
	{
		synchronized(sendLock)
		{
			ArrayList<Byte> arrList = new ArrayList<Byte>();
			// A 5-byte frame yields indices 1 to 3; a frame shorter than 3 bytes yields an empty
			// list.
			for(int i=1;i<data.length-1;i++)
				arrList.add(data[i]); // skip the first and last frame bytes
			ProtocolMessage pm = ProtocolMessageCoder.decode(arrList);
			return sendPM(pm);
		}
	}

    @Override
    public boolean sendString(String data)
    {
    	return sendBytes(data.getBytes());
	}
	
	@Override
	public byte[] receiveBytes()
	{
		try
		{
			return serialPort.readBytes();
		} catch (SerialPortException e)
		{
		}
		return null;
	}

	@Override
	public boolean isOpen()
	{
		if(serialPort != null && serialPort.isOpened() == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getCts()
	{
		int cts = -1;
		try
		{
			// CTS is the first line state jSSC reports; -1 reports a read failure.
			cts = serialPort.getLinesStatus()[0];
		} catch (SerialPortException e)
		{
		}
		return cts;
	}
	
	public SMSParameters getSerialParameters()
	{
		return smsParameters;
	}
	
	public boolean setRts(boolean value)
	{
		boolean ret = false;
		try
		{
			serialPort.setRTS(value);
			ret = true;
		} catch (SerialPortException e)
		{
		}
		return ret;
	}
	
	@Override
	public boolean sendBytes(byte[] data, Long did)
	{
		// The device ID is ignored; every message goes to the configured number.
		return sendBytes(data);
	}

	@Override
	public List<Long> getDids() {
		return dids;
	}

	@Override
	public String getNameByDid(Long did)
	{
		return "SMS";
	}
}
