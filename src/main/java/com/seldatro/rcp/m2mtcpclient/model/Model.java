/*
 * Holds the current DeviceList and creates an empty one on first read. After setDeviceList(null),
 * the next getDeviceList call creates a fresh empty list.
 */
package com.seldatro.rcp.m2mtcpclient.model;

import java.util.ArrayList;

public class Model
{
    private DeviceList deviceList;

    public DeviceList getDeviceList()
    {
        if (deviceList == null) {
            deviceList = new DeviceList(new ArrayList<Device>());
        }
        return deviceList;
    }

    public void setDeviceList(DeviceList deviceList) {
    	this.deviceList = deviceList;
    }
}
