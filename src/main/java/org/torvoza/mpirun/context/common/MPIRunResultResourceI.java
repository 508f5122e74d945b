/*
 * Declares the calls on one job's result resource. WS-ResourceLifetime's destroy and
 * setTerminationTime each come as a bare form and as a request-message form. The calls on the job
 * itself (status, working directory, file list, one file's bytes and killing its process) take the
 * resource's reference as an argument. The tests pass the same reference that the client was built
 * from.
 */
package org.torvoza.mpirun.context.common;

import java.rmi.RemoteException;
import java.util.Calendar;

import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;
import org.oasis.wsrf.lifetime.Destroy;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.SetTerminationTime;
import org.oasis.wsrf.lifetime.SetTerminationTimeResponse;

/**
 * The operations on one job's result resource as the client offers them.
 */
public interface MPIRunResultResourceI {

  public DestroyResponse destroy() throws RemoteException;

  public DestroyResponse destroy(Destroy params) throws RemoteException;

  public SetTerminationTimeResponse setTerminationTime(Calendar requestedTerminationTime) throws RemoteException;

  public SetTerminationTimeResponse setTerminationTime(SetTerminationTime params) throws RemoteException;

  public String getStatus(MPIRunResultResourceReference resReference) throws RemoteException;

  public String getDir(MPIRunResultResourceReference resReference) throws RemoteException;

  public boolean killProcess(MPIRunResultResourceReference resReference) throws RemoteException;

  public String[] getFiles(MPIRunResultResourceReference resReference) throws RemoteException;

  public byte[] getFile(MPIRunResultResourceReference resReference, String filename) throws RemoteException;
}
