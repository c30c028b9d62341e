package casa.dodwan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import casa.dodwan.message.Message;
import casa.dodwan.util.Environment;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Suspendable;

import org.junit.Test;

public class ChannelManagerTest {

	private static class Events implements PresenceListener {
		List<String> events = new ArrayList<String>();

		public void addPeer(String host) {
			events.add("add " + host);
		}

		public void removePeer(String host) {
			events.add("remove " + host);
		}

		public void updatePeer(String host) {
			events.add("update " + host);
		}

		public void clearPeers() {
			events.add("clear");
		}
	}

	private static class Transmission extends Suspendable implements Processor<Message> {
		List<Message> messages = new ArrayList<Message>();

		public void process(Message message) {
			messages.add(message);
		}
	}

	private static class FakeChannel implements Channel {
		boolean open = false;
		Set<String> peers = new HashSet<String>();

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public void write(Message message) {
		}

		public Set<String> getPeers() {
			return peers;
		}
	}

	private Events listener = new Events();
	private Transmission transmission = new Transmission();
	private ChannelManager manager = new ChannelManager(listener, transmission);
	private FakeChannel channel = new FakeChannel();

	{
		transmission.resume();
		manager.addChannel("c1", channel);
		channel.open();
	}

	@Test
	public void peersFoundAndLostReachTheListener() throws Exception {
		manager.peerDiscovered("B", channel);
		manager.peerConfirmed("B");
		assertSame(channel, manager.getChannelForPeer("B"));
		manager.peerLost("B");
		assertEquals(List.of("add B", "update B", "remove B"), listener.events);
		assertFalse(manager.hasPeer("B"));
		assertNull(manager.getChannelForPeer("B"));

		Message message = new Message();
		manager.process(message);
		assertSame(message, transmission.messages.get(0));
	}

	@Test
	public void offlineThenOnlineTellsThePeersAgain() throws Exception {
		channel.peers.add("B");
		manager.peerDiscovered("B", channel);
		transmission.suspend();
		manager.clear();
		manager.peerConfirmed("B");
		FakeChannel other = new FakeChannel();
		manager.addChannel(other);
		manager.peerDiscovered("C", other);
		Thread.sleep(1200);
		assertEquals(List.of("add B", "clear"), listener.events);

		transmission.resume();
		Thread.sleep(1200);
		assertTrue(listener.events.containsAll(List.of("add B", "clear", "add C")));
		assertEquals(4, listener.events.size());
		assertTrue(channel.isOpen());
		assertSame(channel, manager.getChannels().get("c1"));
		manager.peerConfirmed("B");
		assertEquals("update B", listener.events.get(4));
	}

	@Test
	public void closedChannelIsForgottenWithItsPeers() {
		Environment environment = new Environment();
		ChannelManager manager = new ChannelManager(environment, transmission);
		manager.addChannel(channel);
		manager.peerDiscovered("B", channel);
		assertTrue(environment.isPeer("B"));
		manager.channelClosed(channel);
		assertTrue(manager.getChannels().isEmpty());
		assertFalse(manager.hasPeer("B"));
	}
}
