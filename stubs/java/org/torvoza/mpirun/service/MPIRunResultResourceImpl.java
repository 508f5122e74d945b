package org.torvoza.mpirun.service;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.Base64;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.oasis.wsrf.lifetime.Destroy;
import org.oasis.wsrf.lifetime.DestroyResponse;
import org.oasis.wsrf.lifetime.SetTerminationTime;
import org.oasis.wsrf.lifetime.SetTerminationTimeResponse;
import org.torvoza.mpirun.context.stubs.*;
import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;

/**
 * Stand-in for the MPIRun service's result resources, hosted by MPIRunContainer. A resource is one
 * job: a working directory (under the setting mpirun.dir, default the system temp folder) holding
 * the input files, and the launcher (setting mpirun.launcher, default mpirun) run there with the
 * job's arguments, its output and errors going to the file "output". A call is for the resource
 * whose key the request's headers carry, as the endpoint reference's reference properties.
 */
public class MPIRunResultResourceImpl implements MPIRunResultResourcePortType {

	static final QName KEY = new QName("http://mpirun.torvoza.org/MPIRun/Context", "MPIRunResultResourceKey");
	/** The URL of the MPIRunResultResource service, set by the container. */
	static String address;
	private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private static final Timer terminations = new Timer(true);

	private static class Job {
		File dir;
		Process process;
		boolean killed;
		TimerTask termination;
	}

	/** Starts a job; a blocking one is waited for. Answers the reference to its resource. */
	static MPIRunResultResourceReference create(String[] arguments, String[] inputFileNames, byte[][] inputFiles,
			boolean block) throws RemoteException {
		try {
			Job job = new Job();
			File base = new File(System.getProperty("mpirun.dir", System.getProperty("java.io.tmpdir")));
			job.dir = Files.createTempDirectory(base.toPath(), "mpirun").toFile();
			for (int i = 0; inputFileNames != null && i < inputFileNames.length; i++) {
				Files.write(new File(job.dir, inputFileNames[i]).toPath(), Base64.decode(new String(inputFiles[i])));
			}
			List<String> command = new ArrayList<String>(List.of(System.getProperty("mpirun.launcher", "mpirun")));
			if (arguments != null) {
				command.addAll(List.of(arguments));
			}
			ProcessBuilder builder = new ProcessBuilder(command).directory(job.dir).redirectErrorStream(true)
					.redirectOutput(new File(job.dir, "output"));
			// Open MPI refuses to run as root without these.
			builder.environment().put("OMPI_ALLOW_RUN_AS_ROOT", "1");
			builder.environment().put("OMPI_ALLOW_RUN_AS_ROOT_CONFIRM", "1");
			job.process = builder.start();
			if (block) {
				job.process.waitFor();
			}
			String key = UUID.randomUUID().toString();
			jobs.put(key, job);
			EndpointReferenceType epr = new EndpointReferenceType(new Address(address));
			ReferencePropertiesType properties = new ReferencePropertiesType();
			MessageElement keyElement = new MessageElement(KEY);
			keyElement.addTextNode(key);
			properties.add(keyElement);
			epr.setProperties(properties);
			return new MPIRunResultResourceReference(epr);
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static String key() throws AxisFault {
		SOAPHeaderElement header = MessageContext.getCurrentContext().getRequestMessage().getSOAPEnvelope()
				.getHeaderByName(KEY.getNamespaceURI(), KEY.getLocalPart());
		return header == null ? null : header.getValue();
	}

	private static Job job(String key) throws AxisFault {
		Job job = key == null ? null : jobs.get(key);
		if (job == null) {
			throw new AxisFault("No MPIRun result resource " + key);
		}
		return job;
	}

	/** Ends the job's process if it runs; answers whether it did. */
	private static boolean kill(Job job) throws InterruptedException {
		if (!job.process.isAlive()) {
			return false;
		}
		job.killed = true;
		job.process.destroy();
		job.process.waitFor();
		return true;
	}

	/** Removes the resource and ends its process. */
	private static void destroy(String key) throws Exception {
		Job job = job(key);
		jobs.remove(key);
		kill(job);
	}

	public GetStatusResponse getStatus(GetStatusRequest request) throws RemoteException {
		Job job = job(key());
		if (job.killed) {
			return new GetStatusResponse("Killed");
		}
		return new GetStatusResponse(job.process.isAlive() ? "Running"
				: "Finished with exit code " + job.process.exitValue());
	}

	public GetDirResponse getDir(GetDirRequest request) throws RemoteException {
		return new GetDirResponse(job(key()).dir.getAbsolutePath());
	}

	public KillProcessResponse killProcess(KillProcessRequest request) throws RemoteException {
		try {
			return new KillProcessResponse(kill(job(key())));
		} catch (InterruptedException e) {
			throw AxisFault.makeFault(e);
		}
	}

	public GetFilesResponse getFiles(GetFilesRequest request) throws RemoteException {
		return new GetFilesResponse(job(key()).dir.list());
	}

	/** The file's content as Base64 text, or null where the directory holds no such file. */
	public GetFileResponse getFile(GetFileRequest request) throws RemoteException {
		File file = new File(job(key()).dir, request.getFilename());
		try {
			return new GetFileResponse(file.isFile() ? Base64.encode(Files.readAllBytes(file.toPath())).getBytes() : null);
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	public DestroyResponse destroy(Destroy request) throws RemoteException {
		try {
			destroy(key());
			return new DestroyResponse();
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	/** Destroys the resource once the requested time has passed; a nil time cancels that. */
	public SetTerminationTimeResponse setTerminationTime(SetTerminationTime request) throws RemoteException {
		String key = key();
		Job job = job(key);
		Calendar time = request.getRequestedTerminationTime();
		synchronized (job) {
			if (job.termination != null) {
				job.termination.cancel();
			}
			job.termination = null;
			if (time != null) {
				job.termination = new TimerTask() {
					public void run() {
						try {
							destroy(key);
						} catch (Exception e) {
							// already destroyed
						}
					}
				};
				terminations.schedule(job.termination, time.getTime());
			}
		}
		return new SetTerminationTimeResponse(time, Calendar.getInstance());
	}
}
