/*
 * Starts node daemons in separate JVMs and checks that payloads published on one node land whole
 * in the other node's subscription folder when carried over TCP. The first test uses a UDP channel
 * whose option makes it use TCP, then a TCP channel to B's server. The second relays through a hub
 * process, and the third crosses a bridge process joining two domains. Each test makes its own
 * temp directory, picks ports by binding and releasing UDP sockets, and stops every process in
 * finally so a failed assertion leaves none running.
 */
package casa.dodwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Messages carried over TCP: a UDP channel with -use_tcp true, then a TCP channel to a server,
 * then through the hub relay and through a bridge between two domains.
 */
public class ChannelsTest {

	@Test
	public void tcpChannelsCarryFragments() throws Exception {
		File base = Files.createTempDirectory("tcp").toFile();
		File in = new File(base, "in");
		in.mkdirs();
		int pa = Daemon.freeUdpPort();
		int pb = Daemon.freeUdpPort();
		// The same kind of free port serves as B's TCP server port, opened by the "d t server"
		// start-up command.
		int server = Daemon.freeUdpPort();
		Daemon a = Daemon.dodwand(base, "A", Daemon.udp("c1", pa, pb, "-use_tcp true"));
		Daemon b = Daemon.dodwand(base, "B", Daemon.udp("c1", pb, pa, "-use_tcp true"), "d t server " + server,
				"d ps add -k k -desc topic=news -d " + in);
		try {
			a.command("d ps publish -desc topic=news;src=A;file=one -s 70000");
			// Comparing the length with the -s value shows the file arrived whole, not just
			// started.
			assertEquals(70000, Daemon.waitForFile(in, "A_one").length());
			// After the transfer, A's channel list names a TCP_Channel, so the payload went over
			// TCP.
			assertTrue(a.command("d t list").contains("TCP_Channel"));
			// Channel c3 uses fresh ports no peer listens on, so it only has to be accepted and
			// listed.
			String quiet = "d t add c3 -t udp -la 127.0.0.1 -lp " + Daemon.freeUdpPort() + " -ra 127.0.0.1 -rp " + Daemon.freeUdpPort() + " -p 0 -use_tcp true";
			assertTrue(b.command(quiet, "d t list").contains("c3"));

			// Going offline for 1.5 s and back first checks that the node recovers before its
			// channels are swapped.
			a.command("d offline");
			Thread.sleep(1500);
			a.command("d online");
			a.command("d t remove c1");
			b.command("d t remove c1");
			// With c1 removed on both nodes, the only path left is this TCP channel to B's server
			// port, so the second file proves it carries data.
			a.command("d t add c2 -t tcp -ra 127.0.0.1 -rp " + server);
			a.command("d ps publish -desc topic=news;src=A;file=two -s 50000");
			assertEquals(50000, Daemon.waitForFile(in, "A_two").length());
			String list = a.command("d t list");
			assertTrue(list, list.contains("c2") && !list.contains("c1"));
		} finally {
			a.stop();
			b.stop();
		}
	}

	@Test
	public void hubRelaysBetweenNodes() throws Exception {
		File base = Files.createTempDirectory("hub").toFile();
		File in = new File(base, "in");
		in.mkdirs();
		int hubPort = Daemon.freeUdpPort();
		Daemon hub = Daemon.java(new File(base, "hub"), java.util.Arrays.asList("-Dport=" + hubPort, "-Dperiod=1", "-Dlatency=1"), "casa.dodwan.hub.hubd");
		// Both nodes point at the hub's port and beacon every 3 s (-p 3); the trailing -lp is
		// completed with each node's own port.
		String channel = "d t add c -t udp -la 127.0.0.1 -ra 127.0.0.1 -rp " + hubPort + " -p 3 -lp ";
		Daemon a = Daemon.dodwand(base, "A", channel + Daemon.freeUdpPort());
		Daemon b = Daemon.dodwand(base, "B", channel + Daemon.freeUdpPort(), "d ps add -k k -desc topic=news -d " + in);
		try {
			a.command("d ps publish -desc topic=news;src=A;file=hub -s 40000");
			assertEquals(40000, Daemon.waitForFile(in, "A_hub").length());
			// Beaconing every 3 s, a node is purged after 2 s of silence, then taken back at its next hello.
			assertTrue(Daemon.waitFor(() -> hub.output().contains("purge A"), 10000));
			// This file can arrive only once the hub has readmitted A after the purge.
			a.command("d ps publish -desc topic=news;src=A;file=again -s 4000");
			assertEquals(4000, Daemon.waitForFile(in, "A_again").length());
		} finally {
			a.stop();
			b.stop();
			hub.stop();
		}
	}

	@Test
	public void bridgeCarriesMessagesAcrossDomains() throws Exception {
		File base = Files.createTempDirectory("bridge").toFile();
		File in = new File(base, "in");
		in.mkdirs();
		int pa = Daemon.freeUdpPort();
		int pb = Daemon.freeUdpPort();
		int ba = Daemon.freeUdpPort();
		int bb = Daemon.freeUdpPort();
		int console = Daemon.freeUdpPort();
		// The bridge writes no cport file for node() to wait on, so its console port is passed as
		// a property and set on the Daemon by hand.
		Daemon bridge = Daemon.java(new File(base, "BR"), java.util.Arrays.asList("-Ddodwan.host=BR", "-Ddodwan.root=" + new File(base, "BR"),
				"-Ddodwan.console_port=" + console), "casa.dodwan.hub.bridged");
		bridge.setConsolePort(console);
		// A and B each aim their channel at a bridge port rather than at each other, so nothing
		// passes until the bridge adds domains d1 and d2 whose channels face them.
		Daemon a = Daemon.dodwand(base, "A", Daemon.udp("c", pa, ba));
		Daemon b = Daemon.dodwand(base, "B", Daemon.udp("c", pb, bb), "d ps add -k k -desc topic=news -d " + in);
		try {
			// The console may not accept connections yet; waitFor treats a thrown exception as not
			// yet and retries.
			assertTrue(Daemon.waitFor(() -> bridge.command("status").contains("online"), 10000));
			bridge.command("add d1", "d1 t add c -t udp -la 127.0.0.1 -lp " + ba + " -ra 127.0.0.1 -rp " + pa + " -p 1",
					"add d2", "d2 t add c -t udp -la 127.0.0.1 -lp " + bb + " -ra 127.0.0.1 -rp " + pb + " -p 1");
			a.command("d ps publish -desc topic=news;src=A;file=bridged -s 40000");
			assertEquals(40000, Daemon.waitForFile(in, "A_bridged").length());
			// quit over the console must end the bridge process within 5 s.
			bridge.command("quit");
			assertTrue(bridge.waitForExit(5000));
		} finally {
			a.stop();
			b.stop();
			bridge.stop();
		}
	}
}
