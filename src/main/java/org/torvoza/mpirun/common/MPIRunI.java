/*
 * Declares the remote operations that a client of the MPIRun service can call. Three are
 * WS-ResourceProperties reads of the service's own properties. The other three start a job, and
 * each takes the job's arguments, the input file names and a byte array per file. Each of those
 * three answers a reference to the result resource that stands for the job afterwards, and any
 * call may throw RemoteException when the call fails or faults.
 */
package org.torvoza.mpirun.common;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;
import org.oasis.wsrf.properties.GetMultipleResourcePropertiesResponse;
import org.oasis.wsrf.properties.GetMultipleResourceProperties_Element;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.QueryResourcePropertiesResponse;
import org.oasis.wsrf.properties.QueryResourceProperties_Element;

/**
 * The MPIRun service's operations as the client offers them.
 */
public interface MPIRunI {

	public GetMultipleResourcePropertiesResponse getMultipleResourceProperties(
			GetMultipleResourceProperties_Element params) throws RemoteException;

	public GetResourcePropertyResponse getResourceProperty(QName params) throws RemoteException;

	public QueryResourcePropertiesResponse queryResourceProperties(
			QueryResourceProperties_Element params) throws RemoteException;

	public MPIRunResultResourceReference mpirun(String[] arguments, String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException;

	/**
	 * Takes the same parameters as mpirun; the tests expect the job to have ended by the time this
	 * answers.
	 */
	public MPIRunResultResourceReference mpirunBLOCK(String[] arguments, String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException;

	public MPIRunResultResourceReference mpirunGRAM(String[] arguments, String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException;
}
