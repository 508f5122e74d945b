/*
 * Command-line client that starts MPI runs on a remote service, then queries or kills them through
 * a saved endpoint reference file. The "new" command Base64-encodes each input file and sends it,
 * with the command-line arguments, through one of three run operations chosen by -type. It then
 * writes the returned resource reference to an EPR file, client.epr by default. The "status" and
 * "kill" commands read that file back and build a result-resource client from it. Each call
 * through the shared port type holds portTypeMutex and configures stub security first, and any bad
 * option ends the process through usage, which exits with status 1.
 */
package org.torvoza.mpirun.client;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.encoding.Base64;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.torvoza.mpirun.common.MPIRunI;
import org.torvoza.mpirun.context.client.MPIRunResultResourceClient;
import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;
import org.torvoza.mpirun.stubs.MpirunBLOCKRequest;
import org.torvoza.mpirun.stubs.MpirunBLOCKResponse;
import org.torvoza.mpirun.stubs.MpirunGRAMRequest;
import org.torvoza.mpirun.stubs.MpirunGRAMResponse;
import org.torvoza.mpirun.stubs.MpirunRequest;
import org.torvoza.mpirun.stubs.MpirunResponse;
import org.globus.gsi.GlobusCredential;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.oasis.wsrf.properties.GetMultipleResourcePropertiesResponse;
import org.oasis.wsrf.properties.GetMultipleResourceProperties_Element;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.QueryResourcePropertiesResponse;
import org.oasis.wsrf.properties.QueryResourceProperties_Element;
import org.xml.sax.InputSource;

public class MPIRunClient extends MPIRunClientBase implements MPIRunI {

	/**
	 * Passes a null proxy credential to the two-argument form; the base constructor builds the
	 * port type, so a bad URL or locator failure surfaces here as an exception.
	 */
	public MPIRunClient(String url) throws URI.MalformedURIException,
			RemoteException {
		this(url, null);
	}

	public MPIRunClient(String url, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		super(url, proxy);
	}

	public MPIRunClient(EndpointReferenceType epr)
			throws URI.MalformedURIException, RemoteException {
		this(epr, null);
	}

	public MPIRunClient(EndpointReferenceType epr, GlobusCredential proxy)
			throws URI.MalformedURIException, RemoteException {
		super(epr, proxy);
	}
  
    /**
     * Prints the help text and always ends the JVM with status 1, so code after a usage() call
     * runs only when the condition guarding that call was false.
     */
    public static void usage() {
      String[] msg = {
    	"Usage:  + MPIRunClient command [ opts ] [ args ]",
        "",
        "    commands available:",
        "        new [ new_opts ]",
        "",
        "        Where [new_opts] are:",
        "            -help                    Displays this message",
        "            -epr < file>              Save EPR in file",
        "            -url <URL>               URL of service",
        "            -type <mode>             block, gram, monitor(default)",
        "            -inputFile < file>        transfer file(s) to working directory",
        "            -execArgs <cmdline args> command-line arguments for executable",
        "",
        "        status [ status_opts ]",
        "        Where [status_opts] are:",
        "            -help                    Displays this message",
        "            -epr < file>              Use EPR in file",
       };
      for (int i = 0; i < msg.length; i++) {
        System.out.println (msg[i]);
      }
      System.exit(1);
    }
  
  public static void main(String[] args) {
	  // With no arguments usage exits before args[0] is read, so the index below cannot fail.
	  if (args.length < 1) {
      	usage ();
      }
	  
	  for (int i = 0; i < args.length; i++) {
		 System.out.println ("arg: " + args[i]); 
	  }
      // The first argument picks the command; the chosen run method parses the remaining arguments
      // starting at index 1, and any other command word falls through to usage.
      String command = args[0];
      if (command.equals ("new")) {
      	System.out.println ("command new");
        runNew (args);
      } else if (command.equals ("status")) {
      	System.out.println ("command status");
        runStatus (args);
      } else if (command.equals ("kill")) {
      	System.out.println ("command kill");
        runKill (args);
      } else {
        usage ();
      }
      
  } // main
  

  
  /**
   * 
   * Port Type basic Implementation 
   * Mirrors the functionality of the MPIRunPortType.java
   * 
   *  Sets appropriate security
   *  Creates Parameters 
   *  references portTypeMutex to synchronize
   *  response is boxed so unbox it
   * 
   */
  public GetMultipleResourcePropertiesResponse getMultipleResourceProperties(
			GetMultipleResourceProperties_Element params) throws RemoteException {
		// Holding the mutex keeps this operation's security setup and the call together, so
		// another thread cannot reconfigure the shared stub between the two steps.
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "getMultipleResourceProperties");
			return portType.getMultipleResourceProperties(params);
		}
	}

	public GetResourcePropertyResponse getResourceProperty(QName params) throws RemoteException {
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "getResourceProperty");
			return portType.getResourceProperty(params);
		}
		
	}

	public QueryResourcePropertiesResponse queryResourceProperties(
			QueryResourceProperties_Element params) throws RemoteException {
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "queryResourceProperties");
			return portType.queryResourceProperties(params);
		}
	}

	/**
	 * inputFileNames[i] names the contents in inputFiles[i], as runNew builds them; the returned
	 * reference addresses the result resource that status and kill use later.
	 */
	public MPIRunResultResourceReference mpirun(String[] arguments, String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException {
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "mpirun");
			MpirunRequest params = new MpirunRequest();
			params.setArguments(arguments);
			params.setInputFileNames(inputFileNames);
			params.setInputFiles(inputFiles);
			MpirunResponse boxedResult = portType.mpirun(params);
			return boxedResult.getMPIRunResultResourceReference();
		}
	}

	/**
	 * Same request shape as mpirun but sent to the mpirunBLOCK operation; runNew uses it for -type
	 * block.
	 */
	public MPIRunResultResourceReference mpirunBLOCK(String[] arguments,
			String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException {
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "mpirunBLOCK");
			MpirunBLOCKRequest params = new MpirunBLOCKRequest();
			params.setArguments(arguments);
			params.setInputFileNames(inputFileNames);
			params.setInputFiles(inputFiles);
			MpirunBLOCKResponse boxedResult = portType.mpirunBLOCK(params);
			return boxedResult.getMPIRunResultResourceReference();
		}
	}

	/**
	 * Same request shape again, sent to the mpirunGRAM operation; runNew uses it for -type gram.
	 */
	public MPIRunResultResourceReference mpirunGRAM(String[] arguments,
			String[] inputFileNames, byte[][] inputFiles)
			throws RemoteException {
		synchronized (portTypeMutex) {
			configureStubSecurity((Stub) portType, "mpirunGRAM");
			MpirunGRAMRequest params = new MpirunGRAMRequest();
			params.setArguments(arguments);
			params.setInputFileNames(inputFileNames);
			params.setInputFiles(inputFiles);
			MpirunGRAMResponse boxedResult = portType.mpirunGRAM(params);
			return boxedResult.getMPIRunResultResourceReference();
		}
	}
	
	/**
	   * 
	   * Decodes a byte[] into a Written file
	   * Used to turn Resource output stream into a file
	   * 
	   */
  
	  protected static void decode(byte[] data, String dir) {
			// data holds Base64 text as bytes, so it becomes a string in the platform default
			// charset before decoding; for example 8 Base64 characters without padding decode to 6
			// bytes.
			String dataString = new String(data);
			byte[] bytes = Base64.decode(dataString);
			// The target is always named "output" inside directory dir; an existing file is
			// overwritten.
			File f = new File(dir + "/", "output");
			System.out.println("Got encoded data length of " + dataString.length()
					+ " bytes");
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(bytes);
				System.out.println("Output file written properly to: " + dir + "/output");
			} catch (Exception e) {
				// A write failure is only printed and not rethrown, so runStatus continues as if
				// the file were saved.
				System.out.println("Exception " + e);
			}
	  }
		
	  /**
	   * 
	   * Loads an EPR from a file into a resource reference
	   * Returns null if the file cannot be read
	   * 
	   */
	  
	protected static MPIRunResultResourceReference loadEPRFromFile(File eprFile) {
      EndpointReferenceType epr;
      try (FileInputStream eprFIS = new FileInputStream (eprFile)) {
        // A missing file and malformed XML both land in the catch below and return null, which
        // runStatus and runKill answer by calling usage.
        epr = (EndpointReferenceType)
          ObjectDeserializer.deserialize (new InputSource (eprFIS),
                                          EndpointReferenceType.class);
      } catch (Exception e) {
        System.out.println ("Error reading epr from file " + e);
        return null;
      }
		// Wraps the endpoint in the reference type that the result-resource client methods take.
		MPIRunResultResourceReference resReference = new MPIRunResultResourceReference();
		resReference.setEndpointReference(epr);        
		return resReference;
    }
  
	  /**
	   * 
	   * Saves defining EPR into a File
	   * Used to keep information for future reference
	   * 
	   */
    protected static void saveEPRToFile(MPIRunResultResourceReference resourceReference, String eprFilename) {
      try {
          // Only the endpoint reference is written, as XML under this element name;
          // loadEPRFromFile reads the same XML back as an EndpointReferenceType.
          String endpointString = ObjectSerializer.toString(resourceReference.getEndpointReference(),  new QName("http://mpirun.torvoza.org/MPIRun/Context","MPIRunResultResourceReference"));
          System.out.println("Attempting to write Endpoint reference to file " + eprFilename);
          // FileWriter replaces any existing file, but runNew stops before this point when the
          // file already exists.
          try (BufferedWriter bfWriter = new BufferedWriter (new FileWriter(eprFilename))) {
            bfWriter.write(endpointString);
          }
          
          System.out.println("Endpoint reference written to file " + eprFilename);
      } catch (Exception e) {
          // Errors are only printed, so runNew returns normally but leaves no EPR file for later
          // status or kill commands.
          System.out.println("Error writing epr to file " + e);
      }  
    }
  
    
	  /**
	   * 
	   * Encodes an input file into a Base64 byte[] 
	   * Used to recreate files on Resource
	   */
    
    private static byte[] encode(File f) {
      
		// The whole file is buffered in memory and then Base64-encoded; the bytes of the encoded
		// text are returned, which is the form decode expects on the way back.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			// A missing input aborts runNew with a RuntimeException before the run request is
			// sent.
			throw new RuntimeException("Missing input file", e);
		}
		int numBytes = 0;
		int numRead = 0;
		byte[] buf = new byte[1024];
		// numRead starts at 0, so the body runs at least once; the loop ends through the break at
		// end of stream.
		while (numRead >= 0) {
			try {
				// Each read asks for what available() reports, capped at 1024; a report of 0
				// becomes a 1-byte request so read returns data or -1 rather than 0 forever. A
				// 3000-byte file reads 1024, 1024 and 952 bytes, then the 1-byte request returns
				// -1.
				numBytes = is.available();
				if (numBytes > buf.length) {
					numBytes = buf.length;
				}
				if (numBytes == 0) {
					numBytes = 1;
				}
				numRead = is.read(buf, 0, numBytes);
				if (numRead == -1) {
					is.close();
					break;
				}
				os.write(buf, 0, numRead);
			} catch (IOException e) {
				throw new RuntimeException("Error reading input file", e);
			}

		}
		byte[] bytes = os.toByteArray();
		// Base64 grows the data by a third: 3000 bytes become 4000 characters.
		String dataString = Base64.encode(bytes);
		return dataString.getBytes();
    }
    
    
    
    
    
    /**
     * 
     * Execute a New Resources
     * 	 
     */
    
    public static void runNew (String[] args) {
      String url = null;
      // Where the returned EPR is saved, in the current directory unless -file gives another path.
      File file = new File ("client.epr"); // default value
      String monitor = "monitor"; // run types
      String block = "block";
      String gram = "gram";
	  String[] arguments = new String[0];
      String type = "monitor";
      // Holds path strings, one per -inputFile option, in command-line order.
      List inputFiles = new ArrayList();
      
      // process arguments
      for (int i = 1; i < args.length; i++) {
      	if (args[i].equals ("-url")) {
          url = args[++i];
        }
        else if (args[i].equals ("-type")) {
          type = args[++i];
        }
        else if (args[i].equals ("-file")) {
          file = new File (args[++i]);
        }
        else if (args[i].equals ("-inputFile")) {
          inputFiles.add(args[++i]);
        }
 		else if (args[i].equals ("-execArgs")) {
 	      // The value is split on single spaces, so "-np 4 prog" becomes three arguments, and two
 	      // spaces in a row yield an empty element.
 	      arguments = args[++i].split(" ");	
	    }	        
        else {
          System.out.println ("Unknown arg: " + args[i]);
          usage();
        }
      }      

      // validate options
      if (url == null) {
        System.out.println("No URL Provided ");
      	usage();
      }
      
      // Refuses to overwrite an existing EPR file, so the reference to an earlier run is kept.
      if(file.exists()) {
    	  System.out.println("EPR File exists");
          usage();
      }
      if (!type.equals (monitor) && !type.equals (block) &&
          !type.equals (gram)) {
          System.out.println("Unknown type " + type);
    	  usage();
      }
      
      // create client
      MPIRunClient client;
      try {
        client = new MPIRunClient (url);
      } catch (URI.MalformedURIException ex) {
        throw new IllegalArgumentException ("Malformed URL: " + url, ex);
      } catch (RemoteException ex) {
        throw new IllegalArgumentException ("Remote Exception", ex);
      }

      // populate input file data
      String[] paths = (String[]) inputFiles.toArray(new String[0]);
      List namelist = new ArrayList();
      byte[][] data = new byte [paths.length][];
      for (int i = 0; i < paths.length; i++) {
        File inputFile = new File (paths[i]);
        // Only the base name is sent, so directory parts are dropped; two inputs with the same
        // name from different directories arrive with duplicate names.
        namelist.add (inputFile.getName());
        // names and data are filled at the same index, keeping each name paired with its encoded
        // contents.
        data[i] = encode (inputFile);
      }
      String[] names = (String[]) namelist.toArray(new String[0]);

      // run
      MPIRunResultResourceReference resource;
      try {
          if (type.equals (monitor)) {
            resource = client.mpirun (arguments, names, data);
          }
          else if (type.equals (block)) {
            resource = client.mpirunBLOCK (arguments, names, data);
          }
          else if (type.equals (gram)) {
            resource = client.mpirunGRAM (arguments, names, data);
          }
          else {
            // The type check above already rejects other values; this branch also leaves resource
            // assigned on every path before it is saved.
            throw new RuntimeException ("Must choose run as monitor, block, or gram.");
          }
        } catch (RemoteException ex) {
          throw new RuntimeException ("Error invoking command ", ex);
        }

        // The absolute path makes the printed messages show exactly where the reference went.
        saveEPRToFile(resource, file.getAbsolutePath());
      
    } // runNew

  /**
   * 
   * Execute a Kill on a Resources
   * 
   */
    public static void runKill (String[] args) {
      File file = new File ("client.epr"); // default value

      if (args.length < 1) {
        usage();
      }
      
      // process arguments
      for (int i = 1; i < args.length; i++) {
      	// Only -file is accepted; any other option exits through usage.
      	if (args[i].equals ("-file")) {
          file = new File (args[++i]);
        } else {
          usage();
        }
      }        
      if (file == null) {
    	  usage();
      }

      // load epr from file
      MPIRunResultResourceReference resReference = loadEPRFromFile(file);
      if (resReference == null) {
        usage();
      }
      
      // create context client
      MPIRunResultResourceClient resClient = null;
      try {
          // The client is addressed by the saved EPR itself, not by a service URL.
          resClient = new MPIRunResultResourceClient(resReference.getEndpointReference());
       } catch (RemoteException ex) {
          throw new RuntimeException ("Initialization of Context Service client", ex);
       } catch (URI.MalformedURIException ex) {
           throw new IllegalArgumentException ("Malformed URL: ", ex);
       }
      
       // kill process and report status
       try {
         // The kill request comes first, so the status printed next reflects the state after it.
         System.out.println ("Killing Proc:" + resClient.killProcess(resReference));
         System.out.println ("Status:" + resClient.getStatus(resReference));
         // destroy resource
         resClient.destroy(null);
         } catch (RemoteException ex) {
         throw new RuntimeException ("Destroy Context Service client", ex);
       }
       // delete epr file

       if (file.delete()) {
	     System.out.println ("Deleted File: " + file.getAbsolutePath());
	   } else {
	     System.out.println ("Failed to delete File: " + file.getAbsolutePath());
	   }
    } // runKill
    
  /**
   * 
   * Query Status of a Resources
   * 
   */    
    public static void runStatus (String[] args) {
        File file = new File ("client.epr"); // default value

        if (args.length < 1) {
          usage();
        }
        
        // process arguments
        for (int i = 1; i < args.length; i++) {
          // As in runKill, -file is the only option, and anything else exits through usage.
          if (args[i].equals ("-file")) {
            file = new File (args[++i]);
          }
          else {
            usage();
          }
        }        
        if (file == null) {
            usage();
        }

        // load epr from file
		MPIRunResultResourceReference resReference = loadEPRFromFile(file);
        if (resReference == null) {
            usage();
        }
        
        // create context client
        MPIRunResultResourceClient resClient = null;
		try {
			resClient = new MPIRunResultResourceClient(resReference.getEndpointReference());
		} catch (RemoteException ex) {
			throw new RuntimeException("Initialization of Context Service client",
					ex);
		} catch (URI.MalformedURIException ex) {
			throw new IllegalArgumentException("Malformed URL: ", ex);
		}
        
        // get service properties and status
		byte[] data;
		try {
			System.out.println("Working Dir: " + resClient.getDir(resReference));
			System.out.println("Status: " + resClient.getStatus(resReference));
			// Fetches the remote file named "output" from the run's working directory.
			data = resClient.getFile(resReference, "output");
		} catch (RemoteException ex) {
			throw new RuntimeException("Using Context Service client", ex);
		}
		// A null result means no output was returned; otherwise decode writes ./output, replacing
		// any existing local file.
		if (data != null) {
			System.out.println("Got output file data ... decoding");
			decode(data, "./");
		}

    }
    // runStatus
    
    
}
