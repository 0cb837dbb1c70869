/*
 * Serial transport whose device list is the single id parsed from an IMEI that is set at run time.
 * Setting the IMEI also passes it to the callback's init as a one-element list.
 */
package com.seldatro.rcp.serialtransport;

import com.seldatro.rcp.tcptransport.ICallback;

import java.util.ArrayList;
import java.util.List;

public class TransparentChannelTransport extends SerialTransport {

	String imei;
	ICallback cb;

	public TransparentChannelTransport(ICallback cb, byte startOfFrame, byte endOfFrame, boolean debug) {
		super(startOfFrame, endOfFrame, debug);
		this.cb = cb;
	}

	@Override
	public List<Long> getDids() {
		List<Long> ret = new ArrayList<Long>();
		// setImei must run first; a null or non-numeric IMEI makes parseLong throw.
		ret.add(Long.parseLong(imei));
		return ret;
	}

	public void setImei(String imei) {
		this.imei = imei;
		ArrayList<String> parameter = new ArrayList<String>();
		parameter.add(imei);
		cb.init(parameter);
	}

}
