/*
 * Byte buffer tagged with a device ID, filled one Byte at a time and drained into a byte array.
 * Adding, replacing, clearing, draining and printing all lock on a private object.
 */
package com.seldatro.rcp.serialtransport;

import java.util.ArrayList;
import java.util.List;

public class ByteMessageDID
{
	/**
	 * The lock is a separate object, so it stays the same when setBytes swaps in a new list.
	 */
	Object lock;
	List<Byte> data = new ArrayList<Byte>();
	long deviceID;
	
	public ByteMessageDID(long id)
	{
		this.deviceID = id;
		lock = new Object();
	}
	
	public void addByte(Byte b)
	{
		synchronized(lock)
		{
			data.add(b);
		}
	}
	
	public List<Byte> getBytes()
	{
		return this.data;
	}
	
	public void setBytes(List<Byte> data)
	{
		synchronized(lock)
		{
			this.data = data;
		}
	}
	
	public Long getDID()
	{
		return deviceID;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			data.clear();
		}
	}

	public byte[] getBytesAndClear()
	{
		synchronized(lock)
		{
			byte[] byteArr = new byte[data.size()];
			
			for(int i=0; i<data.size(); i++)
			{
				byteArr[i] = data.get(i).byteValue();
			}
			
			data.clear();
			return byteArr;
		}
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		
		synchronized(lock)
		{
			// Prints the ID, then the bytes in unpadded hex. For example, ID 7 with bytes 0x0A and
			// 0xFF gives [did:7][a,ff].
			ret = "[did:"+deviceID+"][";
			int value;
			int count = 0;
			for(Byte b : data)
			{
				value = b.byteValue();
				
				if(value < 0) value += 256;
				ret += Integer.toHexString(value);
				
				count++;
				
				if(count != data.size())ret += ",";
			}
			
			ret += "]";
		}
		return ret;
	}
}
