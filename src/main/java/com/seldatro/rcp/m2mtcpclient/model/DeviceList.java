/*
 * JAXB root that holds its entries as repeated device elements; the no-argument constructor starts
 * from an empty list, so size gives 0.
 */
package com.seldatro.rcp.m2mtcpclient.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class DeviceList
{
    @XmlElement(name = "device")
    private List<Device> devices = new ArrayList<Device>();

    public DeviceList()
    {
    }

    /**
     * Keeps the given list itself, so later changes to it show here, and size throws if the list
     * is null.
     */
    public DeviceList(List<Device> devices)
    {
        this.devices = devices;
    }

    public List<Device> getDevices()
    {
        return this.devices;
    }

    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public int size()
    {
        return this.devices.size();
    }
}
