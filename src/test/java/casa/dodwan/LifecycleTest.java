/*
 * Runs a node in its own JVM and checks its start-up output and log file, that the console's
 * shutdown command ends the process and removes its cport file, and that -end stops a node at a
 * given time. A second test checks that cache keys and queue contents survive a restart in the
 * same directory.
 */
package casa.dodwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Starting and stopping a node, and what a restarted node finds again.
 */
public class LifecycleTest {

	@Test
	public void nodeStartsAndShutsDown() throws Exception {
		File base = Files.createTempDirectory("life").toFile();
		Daemon a = Daemon.dodwand(base, "A");
		try {
			assertTrue(a.output().contains("fragmentation_threshold"));
			assertTrue(Daemon.files(new File(a.directory(), "log")).stream().anyMatch(f -> f.startsWith("A_")));
			a.command("d shutdown");
			assertTrue(a.waitForExit(10000));
			// cport is what node() polls to find the console, so it must be gone once the process
			// has exited.
			assertFalse(new File(a.directory(), "cport").exists());
		} finally {
			a.stop();
		}
		// -end receives an absolute time in milliseconds, here 3 s ahead; the process must then
		// exit on its own within 15 s.
		String end = "" + (System.currentTimeMillis() + 3000);
		Daemon c = Daemon.java(new File(base, "C"), java.util.Arrays.asList("-Ddodwan.host=C", "-Ddodwan.root=" + new File(base, "C")),
				"casa.dodwan.run.dodwand", "-end", end);
		assertTrue(c.waitForExit(15000));
		assertTrue(c.output().contains("Terminating as planned"));
	}

	@Test
	public void restartedNodeReloadsItsCacheAndQueues() throws Exception {
		File base = Files.createTempDirectory("restart").toFile();
		Daemon a = Daemon.dodwand(base, "A", "d q add -k q1 -desc topic=kept");
		a.command("d ps publish -desc topic=kept;n=1 -msg first", "d ps publish -desc topic=kept;n=2 -msg second");
		String keys = a.command("d ca keys");
		// Taking from q1 removes the first message, so after restart the queue must hold only the
		// second one (nbMsgs 1).
		String taken = a.command("d q get q1");
		assertTrue(taken, taken.contains("n=1") && taken.contains("first"));
		a.command("d shutdown");
		assertTrue(a.waitForExit(10000));

		// Same base and host give the same root, so the new process reads the state A saved.
		a = Daemon.dodwand(base, "A");
		try {
			assertEquals(keys, a.command("d ca keys"));
			assertTrue(a.command("d q show q1").contains("nbMsgs:  1"));
			String got = a.command("d q get q1");
			assertTrue(got, got.contains("n=2") && got.contains("second"));
		} finally {
			a.stop();
		}
	}
}
