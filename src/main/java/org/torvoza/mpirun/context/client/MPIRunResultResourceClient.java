/*
 * Calls a remote result-resource service: each operation method takes a resource reference and
 * puts it in that operation's own container. It sets the container on a request object and sends
 * the request through the port type built by the base class. It then returns the single value from
 * the response. Every remote call holds portTypeMutex, the lock shared with the base class. Under
 * that lock it passes the stub and the operation's name to configureStubSecurity before invoking
 * the port type, so calls on one client instance run one at a time. The main method only checks
 * its arguments and constructs a client, which creates the port type but sends no request.
 */
package org.torvoza.mpirun.context.client;

import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.torvoza.mpirun.context.common.MPIRunResultResourceI;
import org.globus.gsi.GlobusCredential;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.SetTerminationTimeResponse;

public class MPIRunResultResourceClient extends MPIRunResultResourceClientBase implements MPIRunResultResourceI {

	/**
	 * Same as the two-argument URL constructor, with a null proxy credential.
	 */
	public MPIRunResultResourceClient(String url) throws URI.MalformedURIException, RemoteException {
		this(url, null);
	}


	public MPIRunResultResourceClient(String url, GlobusCredential proxy) throws URI.MalformedURIException, RemoteException {
		super(url, proxy);
	}
	
	
	/**
	 * Same as the two-argument endpoint-reference constructor, with a null proxy credential.
	 */
	public MPIRunResultResourceClient(EndpointReferenceType epr) throws URI.MalformedURIException, RemoteException {
		this(epr,null);
	}


	public MPIRunResultResourceClient(EndpointReferenceType epr, GlobusCredential proxy) throws URI.MalformedURIException, RemoteException {
		super(epr, proxy);
	}
	
	public static void usage(){
		System.out.println(MPIRunResultResourceClient.class.getName() + " -url <service url>");
	}
	
	/**
	 * Needs at least two arguments with "-url" first, and any further arguments are ignored. For
	 * example, "-url <service url>" builds a client, while a lone "-url" or any other first flag
	 * prints usage and exits with status 1. Any exception thrown while constructing, such as a
	 * malformed URL or a failure to locate the port type, is printed and also exits with status 1.
	 */
	public static void main(String [] args){
		System.out.println("Running the Grid Service Client");
		try{
			if(!(args.length < 2)){
				if(args[0].equals("-url")){
					// Construction alone resolves the port type; the client is then discarded and
					// no operation is called.
					new MPIRunResultResourceClient(args[1]);
				
				} else {
					usage();
					System.exit(1);
				}
			} else {
				usage();
				System.exit(1);
			}
		} catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	
  
  /**
   * Takes a request the caller has already built, unlike the no-argument destroy in the base
   * class, which creates an empty one; both lock the same mutex.
   */
  public DestroyResponse destroy(org.oasis.wsrf.lifetime.Destroy params) throws RemoteException {
    // Security setup and the call stay under one lock because the stub is shared: another thread
    // configuring it for a different operation in between could change the settings this call is
    // sent with.
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"destroy");
    return portType.destroy(params);
    }
  }
  
  /**
   * Sends the caller's SetTerminationTime as given; the base class overload builds one from a
   * Calendar instead.
   */
  public SetTerminationTimeResponse setTerminationTime(org.oasis.wsrf.lifetime.SetTerminationTime params) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"setTerminationTime");
    return portType.setTerminationTime(params);
    }
  }
  
  public java.lang.String  getStatus(org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference resReference) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"getStatus");
    // The same wrapping is used by every resource operation below: the reference goes into an
    // operation-specific container, the container goes onto the request, and the result is read
    // from the response's response property.
    org.torvoza.mpirun.context.stubs.GetStatusRequest params = new org.torvoza.mpirun.context.stubs.GetStatusRequest();
    org.torvoza.mpirun.context.stubs.GetStatusRequestResReference resReferenceContainer = new org.torvoza.mpirun.context.stubs.GetStatusRequestResReference();
    resReferenceContainer.setMPIRunResultResourceReference(resReference);
    params.setResReference(resReferenceContainer);
    org.torvoza.mpirun.context.stubs.GetStatusResponse boxedResult = portType.getStatus(params);
    return boxedResult.getResponse();
    }
  }
  
  public java.lang.String  getDir(org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference resReference) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"getDir");
    org.torvoza.mpirun.context.stubs.GetDirRequest params = new org.torvoza.mpirun.context.stubs.GetDirRequest();
    org.torvoza.mpirun.context.stubs.GetDirRequestResReference resReferenceContainer = new org.torvoza.mpirun.context.stubs.GetDirRequestResReference();
    resReferenceContainer.setMPIRunResultResourceReference(resReference);
    params.setResReference(resReferenceContainer);
    org.torvoza.mpirun.context.stubs.GetDirResponse boxedResult = portType.getDir(params);
    return boxedResult.getResponse();
    }
  }
  
  /**
   * The boolean result is read with isResponse, the accessor form of the response type's boolean
   * property, where the other operations use getResponse.
   */
  public boolean  killProcess(org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference resReference) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"killProcess");
    org.torvoza.mpirun.context.stubs.KillProcessRequest params = new org.torvoza.mpirun.context.stubs.KillProcessRequest();
    org.torvoza.mpirun.context.stubs.KillProcessRequestResReference resReferenceContainer = new org.torvoza.mpirun.context.stubs.KillProcessRequestResReference();
    resReferenceContainer.setMPIRunResultResourceReference(resReference);
    params.setResReference(resReferenceContainer);
    org.torvoza.mpirun.context.stubs.KillProcessResponse boxedResult = portType.killProcess(params);
    return boxedResult.isResponse();
    }
  }
  
  /**
   * Same wrapping as getStatus; the string array is returned exactly as the response holds it.
   */
  public java.lang.String[]  getFiles(org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference resReference) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"getFiles");
    org.torvoza.mpirun.context.stubs.GetFilesRequest params = new org.torvoza.mpirun.context.stubs.GetFilesRequest();
    org.torvoza.mpirun.context.stubs.GetFilesRequestResReference resReferenceContainer = new org.torvoza.mpirun.context.stubs.GetFilesRequestResReference();
    resReferenceContainer.setMPIRunResultResourceReference(resReference);
    params.setResReference(resReferenceContainer);
    org.torvoza.mpirun.context.stubs.GetFilesResponse boxedResult = portType.getFiles(params);
    return boxedResult.getResponse();
    }
  }
  
  public byte[]  getFile(org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference resReference,java.lang.String filename) throws RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"getFile");
    org.torvoza.mpirun.context.stubs.GetFileRequest params = new org.torvoza.mpirun.context.stubs.GetFileRequest();
    org.torvoza.mpirun.context.stubs.GetFileRequestResReference resReferenceContainer = new org.torvoza.mpirun.context.stubs.GetFileRequestResReference();
    resReferenceContainer.setMPIRunResultResourceReference(resReference);
    params.setResReference(resReferenceContainer);
    // The filename is the only field besides the reference, and it is set on the request itself
    // rather than inside the reference container.
    params.setFilename(filename);
    org.torvoza.mpirun.context.stubs.GetFileResponse boxedResult = portType.getFile(params);
    return boxedResult.getResponse();
    }
  }
  
}
