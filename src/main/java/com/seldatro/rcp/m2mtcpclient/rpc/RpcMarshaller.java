/*
 * Turns a GroupInfo into an XML string through JAXB. A context is built from the model package on
 * each call, so that package must supply an ObjectFactory or jaxb.index.
 */
package com.seldatro.rcp.m2mtcpclient.rpc;

import com.seldatro.rcp.m2mtcpclient.model.GroupInfo;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class RpcMarshaller
{
    public static String getGroupInfo(GroupInfo groupInfo)  throws JAXBException
    {
        JAXBContext jc = JAXBContext.newInstance("com.seldatro.rcp.m2mtcpclient.model");
        Marshaller m = jc.createMarshaller();
        // Unformatted output keeps the XML on one line without indentation.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
        m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        m.marshal(groupInfo, writer);
        return  writer.toString();
    }
}
