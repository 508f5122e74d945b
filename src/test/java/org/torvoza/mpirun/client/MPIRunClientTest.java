package org.torvoza.mpirun.client;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.junit.Test;
import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;

/**
 * The rules of the client's jobs. Runs in target/test-run (see the pom), where the client writes its files.
 */
public class MPIRunClientTest {

	@Test
	public void eprFileKeepsAddressAndReferenceProperties() throws Exception {
		EndpointReferenceType epr = new EndpointReferenceType(new Address("http://localhost:1/axis/services/X"));
		MessageElement key = new MessageElement(new QName("urn:test", "Key"));
		key.addTextNode("k1");
		epr.setProperties(new ReferencePropertiesType());
		epr.getProperties().add(key);
		MPIRunClient.saveEPRToFile(new MPIRunResultResourceReference(epr), "saved.epr");

		EndpointReferenceType loaded = MPIRunClient.loadEPRFromFile(new File("saved.epr")).getEndpointReference();
		assertEquals("http://localhost:1/axis/services/X", loaded.getAddress().toString());
		assertEquals("k1", loaded.getProperties().get(new QName("urn:test", "Key")).getValue());
	}
}
