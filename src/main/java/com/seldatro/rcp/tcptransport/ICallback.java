/*
 * Callback receiving init parameters and each IMEI string added or removed.
 */
package com.seldatro.rcp.tcptransport;

import java.util.List;

public interface ICallback {

	public void init(List<String> parameters);
	public void put(String imei);
	public void remove(String imei);
}
