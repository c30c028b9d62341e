/*
 * Starts two nodes once for the whole class and runs each test against them through console
 * commands: delivery into B's subscription folder, piping to a script, queues, cache lifetime and
 * deletion, node commands, offline and online, a stray datagram, gossip status, log transfer and a
 * forwarding receiver. Because the daemons and the in folder are shared, each test uses its own
 * file name or topic so one test's result can't satisfy another. Start-up waits until A's gossip
 * status lists B and fails if either output shows an uncaught thread exception.
 */
package casa.dodwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two node daemons with a UDP channel to each other over loopback, driven through their TCP
 * consoles. B cuts payloads into 1 kB fragments (-Ddodwan.fragmentation_threshold=1k).
 */
public class NodesTest {

	private static File base;
	private static File in;
	private static Daemon a;
	private static Daemon b;
	/**
	 * B's channel port, kept so a test can send a raw datagram to it.
	 */
	private static int pb;

	@BeforeClass
	public static void startNodes() throws Exception {
		base = Files.createTempDirectory("nodes").toFile();
		in = new File(base, "in");
		in.mkdirs();
		int pa = Daemon.freeUdpPort();
		pb = Daemon.freeUdpPort();
		a = Daemon.dodwand(base, "A", Daemon.udp("c1", pa, pb));
		b = Daemon.node(base, "B", "casa.dodwan.run.dodwand", Arrays.asList("-Ddodwan.fragmentation_threshold=1k"),
				Daemon.udp("c1", pb, pa), "d ps add -k k -desc topic=news -d " + in);
		// The newline before "B " ties the match to the start of a status line, so a name merely
		// containing B doesn't count.
		assertTrue("A never saw B", Daemon.waitFor(() -> a.command("d g status").contains("\nB "), 20000));
		assertFalse(a.output() + b.output(), (a.output() + b.output()).contains("Exception in thread"));
	}

	@AfterClass
	public static void stopNodes() {
		a.stop();
		b.stop();
	}

	@Test
	public void publishedMessagesAreSavedOnTheSubscriber() throws Exception {
		assertTrue(a.command("d ps publish -desc topic=news;src=A;file=small -msg hello").contains("Done"));
		a.command("d ps publish -desc topic=news;src=A;file=big -s 100000");
		a.command("d ps publish -desc topic=other;src=A;file=other -msg nobody");
		// The payload comes back as the -msg word with a newline appended.
		assertEquals("hello\n", new String(Files.readAllBytes(Daemon.waitForFile(in, "A_small").toPath())));
		assertEquals(100000, Daemon.waitForFile(in, "A_big").length());
		// topic=other matches no subscription on B, so no A_other file may appear.
		assertFalse(new File(in, "A_other").exists());
	}

	@Test
	public void subscriptionPipesThePayloadToAnExecutable() throws Exception {
		File piped = new File(base, "piped");
		File script = new File(base, "pipe.sh");
		// The script copies its standard input to the piped file, so the file holds whatever the
		// node feeds it.
		Files.write(script.toPath(), Arrays.asList("#!/bin/sh", "cat > " + piped));
		script.setExecutable(true);
		assertTrue(b.command("d ps add -k p -desc topic=pipe -e " + script).contains("Done"));
		a.command("d ps publish -desc topic=pipe -msg through a pipe");
		// Only the first word after -msg reaches the payload, as the expected "through\n" shows.
		assertEquals("through\n", new String(Files.readAllBytes(Daemon.waitForFile(base, "piped").toPath())));
	}

	@Test
	public void queueHoldsMessagesCutByTheNodeThreshold() throws Exception {
		b.command("d q add -k q1 -desc topic=queue");
		// With B's threshold at 1k, a 5000-byte payload is cut into 5 fragments, which the queued
		// message reports as _nbfrag=5.
		b.command("d ps publish -desc topic=queue;n=1 -s 5000");
		String got = b.command("d q get q1");
		assertTrue(got, got.contains("_nbfrag=5"));
		assertTrue(got, got.contains("n=1"));
		// Getting the message removed it, so q1 is empty afterwards.
		assertTrue(b.command("d q show q1").contains("nbMsgs:  0"));
	}

	@Test
	public void messageLeavesTheCacheAtTheEndOfItsLifetime() throws Exception {
		String before = b.command("d ca keys");
		// _ltime=1500 gives the message a 1.5 s lifetime; the key listing grows, then must shrink
		// back to its earlier length within 10 s.
		b.command("d ps publish -desc topic=ttl;_ltime=1500 -msg short");
		String during = b.command("d ca keys");
		assertTrue(during.length() > before.length());
		assertTrue(Daemon.waitFor(() -> b.command("d ca keys").length() == before.length(), 10000));
	}

	@Test
	public void cacheConsoleDeletesADocument() throws Exception {
		b.command("d ps publish -desc topic=del -msg gone");
		String key = null;
		for (String line : b.command("d ca keys").split("\n")) {
			// Console lines may carry a "> " prompt, stripped before testing the B_ prefix; the
			// last such key is the one deleted.
			if (line.replace("> ", "").startsWith("B_")) {
				key = line.replace("> ", "").trim();
			}
		}
		b.command("d ca delete " + key);
		assertFalse(Arrays.asList(b.command("d ca keys").split("\\s+")).contains(key));
	}

	@Test
	public void nodeCommands() throws Exception {
		assertTrue(a.command("d name").contains("A"));
		a.command("d log marker-in-the-log");
		File[] logs = new File(a.directory(), "log").listFiles();
		boolean logged = false;
		for (File log : logs) {
			logged |= new String(Files.readAllBytes(log.toPath())).contains("marker-in-the-log");
		}
		assertTrue(logged);
		a.command("d requestLog");
		// requestLog without -h reports the missing argument in the node's own output, not in the
		// console answer.
		assertTrue(Daemon.waitFor(() -> a.output().contains("Argument '-h' is missing"), 5000));
		assertTrue(a.command("d offline", "d status").contains("DoDWAN is offline"));
		assertTrue(a.command("d online", "d status").contains("DoDWAN is online"));
	}

	@Test
	public void offlineThenOnlineKeepsDelivering() throws Exception {
		a.command("d offline");
		Thread.sleep(1500);
		a.command("d online");
		b.command("d offline");
		Thread.sleep(1500);
		b.command("d online");
		// Suspend, resume and online run in one session, and delivery must still work after them.
		b.command("d suspend", "d resume", "d online");
		a.command("d ps publish -desc topic=news;src=A;file=after -s 3000");
		assertEquals(3000, Daemon.waitForFile(in, "A_after").length());
		assertTrue(a.command("d t list").contains("c1"));
	}

	@Test
	public void strayDatagramLeavesTheChannelOpen() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		// A one-byte datagram straight to B's channel port must not stop B from receiving the next
		// message.
		socket.send(new DatagramPacket(new byte[] { 0 }, 1, InetAddress.getLoopbackAddress(), pb));
		socket.close();
		Thread.sleep(500);
		a.command("d ps publish -desc topic=news;src=A;file=stray -msg after");
		assertEquals("after\n", new String(Files.readAllBytes(Daemon.waitForFile(in, "A_stray").toPath())));
	}

	@Test
	public void gossipingConsoleListsThePeer() throws Exception {
		String status = b.command("d g status");
		assertTrue(status, status.contains("\nA "));
		assertTrue(status, status.contains("(local host)"));
	}

	@Test
	public void logFilesReachAnotherHost() throws Exception {
		// -p B_.* selects B's log files by name; they must land in A's log folder.
		a.command("d requestLog -h B -p B_.*");
		assertTrue(Daemon.waitFor(() -> Daemon.files(new File(a.directory(), "log")).stream().anyMatch(f -> f.startsWith("B_")), 20000));

		File up = new File(base, "up");
		int port = Daemon.freeUdpPort();
		Daemon transfer = Daemon.java(new File(base, "transfer"), Collections.emptyList(), "casa.dodwan.util.FileTransfer", up.getPath(), "" + port);
		try {
			// The 1 s pause lets FileTransfer bind its port before A uploads to it.
			Thread.sleep(1000);
			a.command("d uploadLogFiles 127.0.0.1 " + port);
			assertTrue(Daemon.waitFor(() -> Daemon.files(up).stream().anyMatch(f -> f.startsWith("A_")), 10000));
		} finally {
			transfer.stop();
		}
	}

	@Test
	public void messageReceiverSavesWhatTheNodeForwards() throws Exception {
		File saved = new File(base, "mr");
		saved.mkdirs();
		Daemon receiver = Daemon.java(new File(base, "receiver"), Collections.emptyList(), "casa.dodwan.run.MessageReceiver",
				"-d", saved.getPath(), "-p", "topic=mr", "-a", "127.0.0.1:" + b.consolePort());
		try {
			assertTrue(Daemon.waitFor(() -> b.command("d ps keys").contains("mr_"), 10000));
			a.command("d ps publish -desc topic=mr;src=A;file=fwd -msg forwarded");
			assertEquals("forwarded\n", new String(Files.readAllBytes(Daemon.waitForFile(saved, "A_fwd").toPath())));
		} finally {
			receiver.stop();
		}
		// Stopping the receiver must make B drop that subscription within 5 s.
		assertTrue(Daemon.waitFor(() -> !b.command("d ps keys").contains("mr_"), 5000));
	}
}
