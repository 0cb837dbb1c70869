/*
 * Serial-port transport that dials a number through a modem with AT commands and then exchanges
 * raw bytes over the call. open configures the jSSC port, may register a listener that passes
 * incoming bytes to processDID, and dials through connect; close hangs up and releases the port.
 * sendCommand writes a command and polls receiveBytes for a reply, setting the volatile separate
 * flag so the listener stops reading meanwhile. sendBytes serialises writes on sendLock and, with
 * CTS flow control, paces the bytes by polling the CTS line.
 */
package com.seldatro.rcp.serialtransport;

import com.seldatro.rcp.transport.ITransport;
import com.seldatro.rcp.transport.Transport;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSDTransport extends Transport implements ITransport
{
	static final byte NO_CARRIER[] = {0x4E, 0x4F, 0x20, 0x43, 0x41, 0x52, 0x52, 0x49, 0x45, 0x52, 0x0D};
	
	public static final Logger LOG = LoggerFactory.getLogger(CSDTransport.class.getName());
	
	private Object sendLock = new Object();
	private SerialPort serialPort;
	private byte endOfFrame;
	private CSDParameters csdParameters;
	private List<Long> dids;
	/**
	 * True while sendCommand waits for a reply; the listener then leaves incoming bytes on the
	 * port for sendCommand to read.
	 */
	private volatile boolean separate;
	private boolean connected;
	
	class SerialPortReader implements SerialPortEventListener 
	{
		
        public void serialEvent(SerialPortEvent event)
        {
            if(event.isRXCHAR())
            {
                try
                {
                	if(separate == false)
                	{
                		int size = event.getEventValue();
                		byte[] buffer = serialPort.readBytes(size);
                		// Each received chunk is handed to processDID with ANY as the device ID.
                		processDID(buffer, ANY);
                	}                		
                }
                catch (SerialPortException e)
                {
                	e.printStackTrace();
                }
            }
        }
    }
	
	public CSDTransport(byte sof, byte eof, boolean trace)
	{
		super(sof, eof, trace);
		this.endOfFrame = eof;
		
		dids = new ArrayList<Long>();
		// A single device ID of -1 is reported through getDids.
		dids.add(-1L);
		
		separate = false;
		connected = false;
	}
	
	@Override
	public boolean close()
	{
		if(serialPort != null && serialPort.isOpened() == true)
		{
			try
			{
				// A live call is left and hung up first: the three bytes in data are sent, then
				// ATH once OK arrives within 2 s. Failures are ignored, and connected is cleared
				// in every case.
				if(isConnected() == true)
				{
					LOG.info(Messages.getString("CSDTransport.0"));
					byte[] data = {0x2B, 0x2B, 0x2B};
					String[] resp = {"OK"};
					try
					{
						String result = sendCommand(data, resp, 2000);
						if(result == null)
						{
							LOG.error(Messages.getString("CSDTransport.1"));
						}
						else
						{
							sendCommand("ATH", resp, 2000);
						}
					} catch (Exception e)
					{
					}
					connected = false;
				}
				serialPort.closePort();
				serialPort = null;
				// Pending received data is discarded after the port is released.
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
    	LOG.debug("SEND:"+command);
		return sendCommand(command.getBytes(), response, timeout);
	}
	
	private String sendCommand(byte[] command, String[] arrResponse, int timeout) throws Exception
	{
		try
		{
			// Set before writing so the listener cannot consume the reply; the finally block
			// clears it on every exit.
			separate = true;
			boolean result = sendBytes(command);
			if(result == true)
			{
				String received = "";
				
			   	long endTime = System.currentTimeMillis() + timeout;
			   	
	    		while(System.currentTimeMillis() < endTime)
    			{
    				byte[] rcvBytes = receiveBytes();
    				if(rcvBytes != null)
    				{
    					received += new String(rcvBytes);
    					int i=0;
    					for (String response : arrResponse)
    					{
    						// Index 0 of the response array means success and returns all text
    						// received so far. A match at any later index throws with that text,
    						// for example BUSY while dialing.
    						if(received.indexOf(response) != -1)
    						{
    							if(i==0)
    							{
    								LOG.debug("RECEIVE:"+received);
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
    					// ERROR anywhere in the reply throws, unless a response already matched in
    					// the same pass.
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
			// Null means the write failed or nothing matched before the timeout.
			return null;
		}
		finally
		{
			separate = false;
		}
	}
	
	private boolean connect() throws Exception
	{
    	LOG.info(Messages.getString("CSDTransport.4")+csdParameters.getTelNumber());
    	String atcmd = "ATD"+csdParameters.getTelNumber();
		String[] resp = {"CONNECT", "NO CARRIER", "BUSY"};

		// The reply is awaited for up to 30 s. CONNECT gives true, NO CARRIER or BUSY throws, and
		// a timeout gives false.
		String response = sendCommand(atcmd, resp, 30000);
		
		if(response == null)
		{
			LOG.debug(Messages.getString("CSDTransport.5"));
			return false;
		}
		else
		{
			return true;
		}
	}
	
	@Override
	public boolean open(Object parameters) throws Exception
	{
		csdParameters = (CSDParameters) parameters;
		
		// Any earlier port is closed first; open gives up with false only if that close fails.
		if(close() == false)
		{
			return false;
		}
		
		serialPort = new SerialPort(csdParameters.getName());
		try
		{
			serialPort.openPort();
			// The RXCHAR listener is registered only for a nonzero end-of-frame byte.
			if(endOfFrame != 0)
			{
				serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
				serialPort.addEventListener(new SerialPortReader()); //Add SerialPortEventListener
			}
		    
			serialPort.setParams(csdParameters.getBaudrate(), csdParameters.getDatabits(), csdParameters.getStopbits(), csdParameters.getParity());
			
			if(csdParameters.isCtsControl() == true)
			{
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
			}
			else
			{
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			}
			
			connected = false;
			
		    try
		    {
				connected = connect();
		    }
		    catch(Exception ex)
		    {
			    close();
			    // Dial errors close the port and are rethrown with the number and the modem's
			    // reason.
			    throw new Exception(Messages.getString("CSDTransport.10")+csdParameters.getTelNumber()+": "+ex.getMessage());
		    }

		    // A dial timeout also closes the port, and the exception names the port.
		    if(connected == false)
    	    {
    	    	close();
    	    	throw new Exception(Messages.getString("CSDTransport.12")+" "+csdParameters.getName());
    	    }
			
			return true;
		} catch (SerialPortException e)
		{
			close();
			throw new Exception(Messages.getString("CSDTransport.14")+" "+csdParameters.getName());
		}
	}

	@Override
	public boolean sendBytes(byte[] data)
	{
		synchronized(sendLock)
		{
			try
			{
				if(csdParameters.isCtsControl() == true)
				{
					// With CTS control each byte waits for CTS, polling every 100 ms; a send that is
					// interrupted or waits more than 2 s fails.
					for (Byte b : data)
					{
						long endTime = System.currentTimeMillis() + 2000;
						while(getCts() == 0)
						{
							try
							{
								Thread.sleep(100);
							} catch (InterruptedException e)
							{
								return false;
							}
							if(System.currentTimeMillis() > endTime)
							{
								return false;
							}
						}
						serialPort.writeByte(b);
					}
					return true;					
				}
				
			    // Only the non-CTS path reaches this trace output, which prints unpadded hex such
			    // as [a,ff].
			    if(trace)
			    {
		            String out = "[";
		            int value;
		            int count = 0;
		            for(Byte b : data)
		            {
		                value = b.byteValue();
		                
		                if(value < 0) value += 256;
		                out += Integer.toHexString(value);
		                
		                count++;
		                
		                if(count != data.length)out += ",";
		            }
		            
		            out += "]";
		            LOG.info("OUT:"+out);			
					
				}
				
				serialPort.writeBytes(data);
				return true;
			}
		    catch(Throwable e)
		    {
		    	return false;
		    }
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
			// jSSC returns the line states in a fixed order with CTS first; -1 reports a read
			// failure.
			cts = serialPort.getLinesStatus()[0];
		} catch (SerialPortException e)
		{
		}
		return cts;
	}
	
	public CSDParameters getSerialParameters()
	{
		return csdParameters;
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

	public boolean isConnected()
	{
		return connected;
	}
	
	@Override
	public boolean sendBytes(byte[] data, Long did)
	{
		// The device ID is ignored; every send goes to the single connection.
		return sendBytes(data);
	}

	@Override
	public List<Long> getDids() {
		return dids;
	}

	@Override
	public String getNameByDid(Long did)
	{
		return "CSD";
	}	
}
