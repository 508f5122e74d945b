package org.torvoza.mpirun.stubs.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.torvoza.mpirun.stubs.MPIRunPortType;

/**
 * Locates the MPIRun port for an endpoint reference: the stub targets the reference's address and
 * sends its reference properties as SOAP headers, which tell the service the resource a call is for.
 */
public class MPIRunServiceAddressingLocator extends MPIRunServiceLocator {

	public MPIRunPortType getMPIRunPortTypePort(EndpointReferenceType epr)
			throws ServiceException, MalformedURLException {
		return (MPIRunPortType) addReferenceProperties((Stub) getMPIRun(new URL(epr.getAddress().toString())), epr);
	}

	public static Stub addReferenceProperties(Stub stub, EndpointReferenceType epr) {
		if (epr.getProperties() != null) {
			for (MessageElement property : epr.getProperties().get_any()) {
				stub.setHeader(new SOAPHeaderElement(property));
			}
		}
		return stub;
	}
}
