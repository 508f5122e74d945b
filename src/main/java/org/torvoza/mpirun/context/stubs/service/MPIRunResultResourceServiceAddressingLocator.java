/*
 * Builds a stub for one result resource from its endpoint reference by reusing the MPIRun
 * locator's header handling, so both ports carry reference properties the same way.
 */
package org.torvoza.mpirun.context.stubs.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.torvoza.mpirun.context.stubs.MPIRunResultResourcePortType;
import org.torvoza.mpirun.stubs.service.MPIRunServiceAddressingLocator;

/**
 * Locates the result-resource port for an endpoint reference, as MPIRunServiceAddressingLocator
 * does for the MPIRun port.
 */
public class MPIRunResultResourceServiceAddressingLocator extends MPIRunResultResourceServiceLocator {

	public MPIRunResultResourcePortType getMPIRunResultResourcePortTypePort(EndpointReferenceType epr)
			throws ServiceException, MalformedURLException {
		// An address that is not a valid URL throws MalformedURLException before any stub exists;
		// a reference without properties gives a stub that sends no extra headers.
		return (MPIRunResultResourcePortType) MPIRunServiceAddressingLocator.addReferenceProperties(
				(Stub) getMPIRunResultResource(new URL(epr.getAddress().toString())), epr);
	}
}
