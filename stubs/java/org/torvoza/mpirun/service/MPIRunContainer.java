package org.torvoza.mpirun.service;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.axis.utils.XMLUtils;

/**
 * Stand-in for the grid container that hosts the MPIRun service: Axis's SimpleAxisServer on this
 * machine's loopback address, with the services MPIRun and MPIRunResultResource deployed from the
 * descriptors that WSDL2Java writes. Usage: MPIRunContainer [port] (default 8080).
 */
public class MPIRunContainer {

	private static final String[] DESCRIPTORS = { "/org/torvoza/mpirun/stubs/service/deploy.wsdd",
			"/org/torvoza/mpirun/context/stubs/service/deploy.wsdd" };

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("MPIRun service at http://localhost:" + port + "/axis/services/MPIRun");
	}

	/** Starts the container on the port (0: a free one) and answers the port it listens on. */
	public static int start(int port) throws Exception {
		SimpleAxisServer server = new SimpleAxisServer();
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		for (String descriptor : DESCRIPTORS) {
			new WSDDDocument(XMLUtils.newDocument(MPIRunContainer.class.getResourceAsStream(descriptor)))
					.deploy(((WSDDEngineConfiguration) server.getAxisServer().getConfig()).getDeployment());
		}
		port = server.getServerSocket().getLocalPort();
		MPIRunResultResourceImpl.address = "http://localhost:" + port + "/axis/services/MPIRunResultResource";
		server.start();
		return port;
	}
}
