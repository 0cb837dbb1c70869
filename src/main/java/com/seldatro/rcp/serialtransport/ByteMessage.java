/*
 * Growable byte buffer, filled one Byte at a time and drained into a byte array. Adding, clearing
 * and draining lock on the list itself.
 */
package com.seldatro.rcp.serialtransport;

import java.util.ArrayList;
import java.util.List;

public class ByteMessage
{
	List<Byte> data = new ArrayList<Byte>();
	
	public ByteMessage()
	{
	}
	
	public void addByte(Byte b)
	{
		synchronized(this.data)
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
		this.data = data;
	}
	
	public void clear()
	{
		synchronized(this.data)
		{
			data.clear();
		}
	}

	/**
	 * Copying and clearing share one lock, so no addByte call can slip in between them.
	 */
	public byte[] getBytesAndClear()
	{
		synchronized(this.data)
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
		String ret = "[";
		int value;
		int count = 0;
		for(Byte b : data)
		{
			value = b.byteValue();
			
			// Signed bytes map to 0..255, so -1 prints as ff. Digits are not padded, so 0x05
			// prints as 5.
			if(value < 0) value += 256;
			ret += Integer.toHexString(value);
			
			count++;
			
			if(count != data.size())ret += ",";
		}
		
		ret += "]";
		
		return ret;
	}
}
