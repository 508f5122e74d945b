/*
 * Base for the result-resource client: it builds the Axis port type once at construction and
 * offers the two resource-lifetime operations, destroy and setTerminationTime. Both constructors
 * let ServiceSecurityClient take the URL or endpoint reference first and then call initialize,
 * because createPortType reads getEndpointReference. Each call on portType is guarded by
 * portTypeMutex and preceded by per-operation stub security, both here and in the subclass.
 */
package org.torvoza.mpirun.context.client;

import gov.nih.nci.cagrid.introduce.security.client.ServiceSecurityClient;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Calendar;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Stub;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.torvoza.mpirun.context.stubs.MPIRunResultResourcePortType;
import org.torvoza.mpirun.context.stubs.service.MPIRunResultResourceServiceAddressingLocator;
import org.globus.gsi.GlobusCredential;
import org.globus.wsrf.NotificationConsumerManager;
import org.oasis.wsrf.lifetime.Destroy;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.SetTerminationTime;
import org.oasis.wsrf.lifetime.SetTerminationTimeResponse;

public abstract class MPIRunResultResourceClientBase extends ServiceSecurityClient {
  /**
   * Assigned only in initialize and shared by all operations of this instance.
   */
  protected MPIRunResultResourcePortType portType;
  /**
   * Lock for every use of portType; initialize creates it before the port type, so it exists
   * before any operation can run.
   */
  protected Object portTypeMutex;
  protected NotificationConsumerManager consumer = null;
  protected EndpointReferenceType consumerEPR = null;

  public MPIRunResultResourceClientBase(String url, GlobusCredential proxy) throws URI.MalformedURIException, java.rmi.RemoteException {
    super(url, proxy);
    initialize();
  }
  
  public MPIRunResultResourceClientBase(EndpointReferenceType epr, GlobusCredential proxy) throws URI.MalformedURIException, java.rmi.RemoteException {
    super(epr,proxy);
    initialize();
  }
  
  /**
   * Runs after the superclass constructor so that the endpoint reference is already available to
   * createPortType.
   */
  private  void initialize() throws java.rmi.RemoteException {
    this.portTypeMutex = new Object();
    this.portType = createPortType();
  }
	
  private MPIRunResultResourcePortType createPortType() throws java.rmi.RemoteException {

    MPIRunResultResourceServiceAddressingLocator locator = new MPIRunResultResourceServiceAddressingLocator();
    // attempt to load our context sensitive wsdd file
    InputStream resourceAsStream = this.getClass().getResourceAsStream("client-config.wsdd");
    // The file is looked up relative to the package of the runtime class; when it is missing, the
    // locator keeps its default engine configuration.
    if (resourceAsStream != null) {
      // we found it, so tell axis to configure an engine to use it
      EngineConfiguration engineConfig = new  FileProvider(resourceAsStream);
      // set the engine of the locator
      locator.setEngine(new AxisClient(engineConfig));
    }
    MPIRunResultResourcePortType port = null;
    try {
      port = locator.getMPIRunResultResourcePortTypePort(getEndpointReference());
    } catch (Exception e) {
      throw new RemoteException("Unable to locate portType:" + e.getMessage(), e);
    }
    
    return port;
  }
  

  
  public  DestroyResponse destroy() throws java.rmi.RemoteException {
    synchronized(portTypeMutex){
      // The request carries no fields; the target is the endpoint the port type was created with.
      Destroy params = new Destroy();
      configureStubSecurity((Stub)portType,"destroy"); 
      return portType.destroy(params);
    }
  }
  
  public  SetTerminationTimeResponse setTerminationTime(Calendar requestedTerminationTime) throws java.rmi.RemoteException {
    synchronized(portTypeMutex){
      configureStubSecurity((Stub)portType,"setTerminationTime"); 
      // The Calendar goes straight into the request, with no check here on null or past times.
      SetTerminationTime params = new SetTerminationTime(requestedTerminationTime);
      return portType.setTerminationTime(params);
    }
  }
  

  
}
