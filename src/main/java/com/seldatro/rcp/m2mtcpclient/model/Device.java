/*
 * One entry of an XML device list: JAXB reads the id, IMEI, name and auth code from the XML, and a
 * transport can be attached to the entry in memory afterwards.
 */
package com.seldatro.rcp.m2mtcpclient.model;

import com.seldatro.rcp.transport.ITransport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Access type NONE binds only the fields marked XmlElement, so the getters and setters and the
 * unannotated socket field play no part in reading or writing XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Device
{
    /**
     * The relay tests use this id as the device id of raw-data messages and as the id that the
     * client reports for the device.
     */
    @XmlElement
    private long id;
    @XmlElement
    private String imei;
    @XmlElement
    private String name;
    @XmlElement
    private long authCode;

    /**
     * The transport that serves this device; not part of the XML.
     */
    private ITransport socket;

    public long getId()
    {
        return this.id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getImei()
    {
        return this.imei;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getAuthCode()
    {
        return this.authCode;
    }

    public void setAuthCode(long authCode)
    {
        this.authCode = authCode;
    }

    public ITransport getSocket()
    {
        return this.socket;
    }

    public void setSocket(ITransport socket)
    {
        this.socket = socket;
    }
}
