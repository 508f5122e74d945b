package gov.nih.nci.cagrid.introduce.security.client;

import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.globus.gsi.GlobusCredential;

/**
 * Stand-in for caGrid's ServiceSecurityClient, the security layer under the MPIRun clients. It
 * only holds the service's endpoint reference (a URL becomes its address); it sets no transport
 * security and ignores the credential, as the MPIRun service stand-in has none.
 */
public class ServiceSecurityClient {

	private EndpointReferenceType endpointReference;

	public ServiceSecurityClient(String url, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		this(new EndpointReferenceType(new Address(url)), proxy);
	}

	public ServiceSecurityClient(EndpointReferenceType epr, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		this.endpointReference = epr;
	}

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}

	public void configureStubSecurity(Stub stub, String method) {
	}
}
