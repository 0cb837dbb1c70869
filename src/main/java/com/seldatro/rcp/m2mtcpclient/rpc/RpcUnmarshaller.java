/*
 * Parses an XML string into a DeviceList through a StAX stream reader, using a JAXB context built
 * from the model package on each call.
 */
package com.seldatro.rcp.m2mtcpclient.rpc;

import com.seldatro.rcp.m2mtcpclient.model.DeviceList;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RpcUnmarshaller
{
	public static DeviceList getDeviceList(String data)  throws JAXBException
	{
	    DeviceList deviceList = null;
		
		JAXBContext jc = JAXBContext.newInstance("com.seldatro.rcp.m2mtcpclient.model");
	    Unmarshaller um = jc.createUnmarshaller();
	    StringReader reader = new StringReader(data);
	    // parse without DTDs and external entities
	    XMLInputFactory xif = XMLInputFactory.newInstance();
	    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    try
	    {
	    	XMLStreamReader xsr = xif.createXMLStreamReader(reader);
	    	// The cast throws ClassCastException if the document's root maps to a model type other
	    	// than DeviceList.
	    	deviceList = (DeviceList)um.unmarshal(xsr);
	    }
	    catch (XMLStreamException e)
	    {
	    	// Stream-creation errors are rewrapped so callers handle only JAXBException.
	    	throw new JAXBException(e);
	    }
	    
	    return deviceList;
	}

}
