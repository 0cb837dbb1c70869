/*
 * JAXB root element carrying a numeric login and a password. With XmlAccessType.NONE only the two
 * annotated fields are bound, and the no-argument constructor, which JAXB needs, yields login 0
 * and an empty password.
 */
package com.seldatro.rcp.m2mtcpclient.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class GroupInfo
{
    @XmlElement
    private final long login;
    @XmlElement
    private final String password;

    public GroupInfo()
    {
        this.login = 0;
        this.password = "";
    }

    public GroupInfo(long login, String password)
    {
        this.login = login;
        this.password = password;
    }

    public long getLogin()
    {
        return this.login;
    }

    public String getPassword()
    {
        return this.password;
    }
}
