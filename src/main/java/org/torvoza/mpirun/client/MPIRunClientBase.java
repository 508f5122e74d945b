/*
 * Builds and holds the Axis port type for the MPIRun service at whatever endpoint, URL or EPR, the
 * security client superclass was given. Both constructors run initialize right after super, so
 * portType and portTypeMutex are set before any subclass method runs. Subclasses lock
 * portTypeMutex around each configure-and-call on portType.
 */
package org.torvoza.mpirun.client;

import gov.nih.nci.cagrid.introduce.security.client.ServiceSecurityClient;

import java.io.InputStream;
import java.rmi.RemoteException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.AxisClient;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.torvoza.mpirun.stubs.MPIRunPortType;
import org.torvoza.mpirun.stubs.service.MPIRunServiceAddressingLocator;
import org.globus.gsi.GlobusCredential;
import org.globus.wsrf.NotificationConsumerManager;

public abstract class MPIRunClientBase extends ServiceSecurityClient {

	/**
	 * Shared by every operation method in subclasses, which synchronize on portTypeMutex before
	 * configuring and calling it.
	 */
	protected MPIRunPortType portType;
	protected Object portTypeMutex;
	protected NotificationConsumerManager consumer = null;
	protected EndpointReferenceType consumerEPR = null;

	public MPIRunClientBase(String url, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		super(url, proxy);
		initialize();
	}

	public MPIRunClientBase(EndpointReferenceType epr, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		super(epr, proxy);
		initialize();
	}

	private void initialize() throws RemoteException {
		this.portTypeMutex = new Object();
		this.portType = createPortType();
	}

	private MPIRunPortType createPortType() throws RemoteException {

		MPIRunServiceAddressingLocator locator = new MPIRunServiceAddressingLocator();
		// use a client-config.wsdd next to this class if present,
		// otherwise the default engine configuration is used
		InputStream resourceAsStream = this.getClass().getResourceAsStream(
				"client-config.wsdd");
		// Without the resource the locator keeps its default engine configuration.
		if (resourceAsStream != null) {
			EngineConfiguration engineConfig = new FileProvider(
					resourceAsStream);
			locator.setEngine(new AxisClient(engineConfig));
		}

		MPIRunPortType port = null;
		try {
			// The endpoint comes from whichever superclass constructor ran; any lookup failure is
			// rethrown as RemoteException carrying the original message.
			port = locator.getMPIRunPortTypePort(getEndpointReference());
		} catch (Exception e) {
			throw new RemoteException(
					"Unable to locate portType:" + e.getMessage(), e);
		}

		return port;

	}
}
