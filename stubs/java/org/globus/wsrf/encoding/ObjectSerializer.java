package org.globus.wsrf.encoding;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.SimpleDeserializerFactory;
import org.apache.axis.encoding.ser.SimpleSerializerFactory;
import org.apache.axis.message.addressing.Address;

/**
 * Stand-in for Globus WS Core's ObjectSerializer: writes an Axis-serializable object as an XML
 * element (document/literal) through Axis's own serialization.
 */
public class ObjectSerializer {

	private static final QName ADDRESS = new QName("http://schemas.xmlsoap.org/ws/2004/08/addressing", "Address");

	public static String toString(Object object, QName name) throws Exception {
		StringWriter writer = new StringWriter();
		SerializationContext context = new SerializationContext(writer, context());
		context.setPretty(true);
		context.serialize(name, null, object);
		return writer.toString();
	}

	/**
	 * A literal message context that also maps WS-Addressing's Address, the type that the
	 * addressing jar's endpoint reference gives its address.
	 */
	static MessageContext context() {
		MessageContext context = new MessageContext(new AxisClient());
		context.setEncodingStyle("");
		context.getTypeMapping().register(Address.class, ADDRESS, new SimpleSerializerFactory(Address.class, ADDRESS),
				new SimpleDeserializerFactory(Address.class, ADDRESS));
		return context;
	}
}
