package org.globus.wsrf.encoding;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.utils.XMLUtils;
import org.xml.sax.InputSource;

/**
 * Stand-in for Globus WS Core's ObjectDeserializer: reads an XML element back into an Axis bean
 * of the given class through Axis's own deserialization, as a SOAP body element would be read.
 */
public class ObjectDeserializer {

	public static Object deserialize(InputSource input, Class javaClass) throws Exception {
		SOAPHandler root = new SOAPHandler();
		XMLUtils.getSAXParser().parse(input, new DeserializationContext(ObjectSerializer.context(), root));
		return root.myElement.getObjectValue(javaClass);
	}
}
