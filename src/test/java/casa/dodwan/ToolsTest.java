/*
 * Runs the UDP send and receive tools and the MD5 tool as separate processes and checks what they
 * print.
 */
package casa.dodwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The small tools, run as their users run them.
 */
public class ToolsTest {

	@Test
	public void sendUdpReachesReceiveUdp() throws Exception {
		File base = Files.createTempDirectory("tools").toFile();
		String port = "" + Daemon.freeUdpPort();
		Daemon receiver = Daemon.java(new File(base, "receive"), Collections.emptyList(), "casa.dodwan.net.receiveUDP", "-la", "127.0.0.1", "-lp", port);
		try {
			// Waiting for "LocalAddress" in the receiver's output makes sure it is bound before
			// the sender starts.
			assertTrue(Daemon.waitFor(() -> receiver.output().contains("LocalAddress"), 10000));
			Daemon sender = Daemon.java(new File(base, "send"), Collections.emptyList(), "casa.dodwan.net.sendUDP",
					"-a", "127.0.0.1", "-p", port, "-r", "2", "-w", "0", "-min", "100", "-max", "200", "-step", "100");
			assertTrue(sender.waitForExit(10000));
			assertTrue(Daemon.waitFor(() -> receiver.output().contains("<- [200]"), 10000));
			assertEquals(4, receiver.output().split("<- ").length - 1);
		} finally {
			receiver.stop();
		}
	}

	@Test
	public void md5sumPrintsTheDigestOfEachFile() throws Exception {
		File base = Files.createTempDirectory("md5").toFile();
		File file = new File(base, "one");
		Files.write(file.toPath(), "dodwan-1\n".getBytes());
		Daemon md5 = Daemon.java(new File(base, "run"), Collections.emptyList(), "casa.dodwan.util.MD5sum", file.getPath());
		assertTrue(md5.waitForExit(10000));
		// The expected line is the digest, two spaces, then the path.
		assertEquals(Arrays.asList("0251b240c4aa5cb657ed0d55775d3cd8  " + file), Arrays.asList(md5.output().trim()));
		// digest is also called in-process on a byte array.
		assertEquals("00d5db7a233f6536ac4342e86a2613d6", casa.dodwan.util.MD5sum.digest("dodwan-52\n".getBytes()));
	}
}
