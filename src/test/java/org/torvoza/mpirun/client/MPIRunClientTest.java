/*
 * Drives MPIRunClient's commands and the result-resource client end to end against the container,
 * which is started once before all tests. Each job test calls runNew, which writes a fresh
 * numbered EPR file, then loads that file to reach the job's resource. The status, kill and
 * termination tests check that resource through MPIRunResultResourceClient. The usage and error
 * tests run the client in a child JVM because it exits on those paths.
 */
package org.torvoza.mpirun.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.apache.axis.types.URI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis.wsrf.properties.GetMultipleResourceProperties_Element;
import org.oasis.wsrf.properties.QueryExpressionType;
import org.oasis.wsrf.properties.QueryResourceProperties_Element;
import org.torvoza.mpirun.context.client.MPIRunResultResourceClient;
import org.torvoza.mpirun.context.stubs.types.MPIRunResultResourceReference;
import org.torvoza.mpirun.service.MPIRunContainer;

/**
 * The client's jobs against the MPIRun service stand-in, started here on a free loopback port.
 * Runs in target/test-run (see the pom), where the client writes its files.
 */
public class MPIRunClientTest {

	/**
	 * The namespace of CurrentTime and TerminationTime; a QName matches only when both its
	 * namespace and its local part are equal, so this must be exact.
	 */
	private static final String LIFETIME = "http://docs.oasis-open.org/wsrf/2004/06/wsrf-WS-ResourceLifetime-1.2-draft-01.xsd";
	private static String url;
	/**
	 * Shared by all tests so that each job gets its own EPR file (job1.epr, job2.epr and so on);
	 * it is never reset during a run.
	 */
	private static int jobs;

	@BeforeClass
	public static void startService() throws Exception {
		url = "http://localhost:" + MPIRunContainer.start(0) + "/axis/services/MPIRun";
		// Inputs for statusFetchesTheJobOutput, written to the working directory; their single
		// lines sort as alpha before beta.
		Files.writeString(new File("a.txt").toPath(), "alpha\n");
		Files.writeString(new File("b.txt").toPath(), "beta\n");
	}

	/** Runs "new" with these options into a new EPR file; answers that file. */
	private static File runNew(String... options) {
		// The pre-increment makes the first file job1.epr; deleting it first means the file loaded
		// afterwards can only be what this run wrote.
		File epr = new File("job" + ++jobs + ".epr");
		epr.delete();
		// List.of gives an immutable list, hence the ArrayList copy; the fixed -url and -file
		// options come before the caller's options.
		List<String> args = new java.util.ArrayList<String>(List.of("new", "-url", url, "-file", epr.getPath()));
		args.addAll(List.of(options));
		MPIRunClient.runNew(args.toArray(new String[0]));
		return epr;
	}

	private static String status(MPIRunResultResourceReference reference) throws Exception {
		// The client is built from the reference's own endpoint and is also handed the reference,
		// as the job calls require.
		return new MPIRunResultResourceClient(reference.getEndpointReference()).getStatus(reference);
	}

	@Test
	public void eprFileKeepsAddressAndReferenceProperties() throws Exception {
		// Nothing needs to listen on port 1, because the address is only saved and read back,
		// never called.
		EndpointReferenceType epr = new EndpointReferenceType(new Address("http://localhost:1/axis/services/X"));
		MessageElement key = new MessageElement(new QName("urn:test", "Key"));
		key.addTextNode("k1");
		epr.setProperties(new ReferencePropertiesType());
		epr.getProperties().add(key);
		MPIRunClient.saveEPRToFile(new MPIRunResultResourceReference(epr), "saved.epr");

		EndpointReferenceType loaded = MPIRunClient.loadEPRFromFile(new File("saved.epr")).getEndpointReference();
		assertEquals("http://localhost:1/axis/services/X", loaded.getAddress().toString());
		// The round trip must keep the reference property's text as well as the address, since
		// that property is what picks out a job.
		assertEquals("k1", loaded.getProperties().get(new QName("urn:test", "Key")).getValue());
	}

	@Test
	public void newSavesTheResultResourceReference() throws Exception {
		File epr = runNew("-type", "block", "-execArgs", "-np 1 true");
		// The result resource's URL is the service URL plus ResultResource, so .../services/MPIRun
		// becomes .../services/MPIRunResultResource.
		assertEquals(url + "ResultResource", MPIRunClient.loadEPRFromFile(epr).getEndpointReference().getAddress().toString());
	}

	@Test
	public void statusFetchesTheJobOutput() throws Exception {
		File epr = runNew("-type", "block", "-inputFile", "a.txt", "-inputFile", "b.txt", "-execArgs", "-np 2 cat a.txt b.txt");
		// Removes output from an earlier test, so that the read below sees only what runStatus
		// fetched.
		new File("output").delete();
		MPIRunClient.runStatus(new String[] { "status", "-file", epr.getPath() });
		// Each of the two processes prints both files; mpirun may interleave their lines.
		assertEquals(List.of("alpha", "alpha", "beta", "beta"),
				Files.readAllLines(new File("output").toPath()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void blockAnswersWhenTheJobHasEndedMonitorAtOnce() throws Exception {
		// A block job running sleep 1 has already ended with exit code 0 when the call answers; a
		// plain run of sleep 2 is still going when its status is asked straight after.
		assertEquals("Finished with exit code 0", status(MPIRunClient.loadEPRFromFile(runNew("-type", "block", "-execArgs", "-np 1 sleep 1"))));
		assertEquals("Running", status(MPIRunClient.loadEPRFromFile(runNew("-execArgs", "-np 1 sleep 2"))));
	}

	@Test
	public void killEndsTheJobAndDestroysItsResource() throws Exception {
		// Only sleep processes started after this instant are counted below, so older ones cannot
		// fail the check.
		Instant started = Instant.now();
		File epr = runNew("-execArgs", "-np 2 sleep 60");
		MPIRunResultResourceReference reference = MPIRunClient.loadEPRFromFile(epr);
		// Captures what runKill prints; the finally restores System.out even if runKill throws, so
		// later tests still print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MPIRunClient.runKill(new String[] { "kill", "-file", epr.getPath() });
		} finally {
			System.setOut(out);
		}
		// The kill reports true and then the status Killed, each on its own line and in that
		// order.
		assertTrue(printed.toString().contains("Killing Proc:true\nStatus:Killed\n"));
		assertFalse(epr.exists());
		// A count of zero among this JVM's descendants shows that both sleep processes ended, not
		// just the launcher.
		assertEquals(0, ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("sleep")
				&& p.info().startInstant().get().isAfter(started)).count());
		// After the kill the resource must be gone, so a status call on the saved reference
		// faults.
		try {
			status(reference);
			fail("the resource was not destroyed");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void clientReadsTheServiceResourceProperties() throws Exception {
		MPIRunClient client = new MPIRunClient(url);
		QName currentTime = new QName(LIFETIME, "CurrentTime");
		QName terminationTime = new QName(LIFETIME, "TerminationTime");
		assertEquals(currentTime, client.getResourceProperty(currentTime).get_any()[0].getQName());
		MessageElement[] both = client.getMultipleResourceProperties(
				new GetMultipleResourceProperties_Element(new QName[] { currentTime, terminationTime })).get_any();
		// With two names asked for, the properties come back in request order, so index 1 is
		// TerminationTime.
		assertEquals(terminationTime, both[1].getQName());

		// Matches any child of the root element whose local name is TerminationTime, whatever its
		// prefix; exactly one should match.
		QueryExpressionType query = new QueryExpressionType("/*/*[local-name()='TerminationTime']");
		query.setDialect(new URI("http://www.w3.org/TR/1999/REC-xpath-19991116"));
		MessageElement[] found = client.queryResourceProperties(new QueryResourceProperties_Element(query)).get_any();
		assertEquals(1, found.length);
		assertEquals(terminationTime, found[0].getQName());
	}

	@Test(expected = RemoteException.class)
	public void unknownResourcePropertyFaults() throws Exception {
		// Asking for a property the service does not publish faults, and the fault arrives here as
		// a RemoteException.
		new MPIRunClient(url).getResourceProperty(new QName(LIFETIME, "NoSuchProperty"));
	}

	@Test
	public void terminationTimeDestroysTheResource() throws Exception {
		MPIRunResultResourceReference reference = MPIRunClient.loadEPRFromFile(runNew("-execArgs", "-np 1 sleep 60"));
		Calendar soon = Calendar.getInstance();
		// A termination time one second ahead, followed by a 2.5-second wait, leaves about 1.5
		// seconds for the service to destroy the resource before status is asked.
		soon.add(Calendar.SECOND, 1);
		new MPIRunResultResourceClient(reference.getEndpointReference()).setTerminationTime(soon);
		Thread.sleep(2500);
		try {
			status(reference);
			fail("the resource outlived its termination time");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void resultResourceClientStartsForAUrl() {
		// It exits with status 1, ending the tests, where it cannot.
		MPIRunResultResourceClient.main(new String[] { "-url", url + "ResultResource" });
	}

	/** Runs the client's main with these arguments in a new JVM, checks that it exits 1; answers what it printed. */
	private static String runExiting1(String... args) throws Exception {
		// Uses this JVM's java binary and classpath, so the child runs MPIRunClient's main with
		// the test's classes, and its exit with status 1 cannot end this JVM.
		List<String> command = new java.util.ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MPIRunClient.class.getName()));
		command.addAll(List.of(args));
		// Errors are merged into standard output, and all of it is read before waitFor, so the
		// child never blocks on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		return printed;
	}

	@Test
	public void newWithoutUrlPrintsUsageAndExits1() throws Exception {
		String printed = runExiting1("new");
		assertTrue(printed.contains("No URL Provided"));
		assertTrue(printed.contains("Usage:"));
	}

	@Test
	public void statusAndKillWithoutAnEprFileReportItAndExit1() throws Exception {
		// Both commands handle an unreadable EPR file the same way; missing.epr is never created
		// here.
		for (String command : new String[] { "status", "kill" }) {
			String printed = runExiting1(command, "-file", "missing.epr");
			assertTrue(printed.contains("Error reading epr from file"));
			// The printed text serves as the failure message, so a failed check shows what the
			// client actually wrote.
			assertTrue(printed, printed.contains("Usage:"));
		}
	}
}
