/*
 * Exercises ChannelManager's peer and channel bookkeeping through FakeChannel, which reports peers
 * found and lost to the manager the way the test expects real channels to. Events turns each
 * presence callback into a string so a test can compare the whole sequence. Each test starts from
 * a manager holding one channel under the id "c1", then checks how discovery, confirmation, loss,
 * clear and removeChannel change the peers, the listener events and the channel map. The last test
 * attaches a TCP_Server and checks that it accepts connections again after clear.
 */
package casa.dodwan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import casa.dodwan.Daemon;
import casa.dodwan.message.Message;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;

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

	/**
	 * Tells the manager what the real channels tell it when they close.
	 */
	private class FakeChannel implements Channel {
		/**
		 * Starts true so a new channel counts as open without a call to open.
		 */
		boolean open = true;
		/**
		 * Peers this channel has discovered, reported as lost to the manager when the channel
		 * closes.
		 */
		Set<String> peers = new HashSet<String>();

		public void open() {
			open = true;
		}

		/**
		 * Closing twice does nothing the second time, so peers are never reported lost twice;
		 * peers are reported lost before channelClosed, and the set is cleared so a reopened
		 * channel starts empty.
		 */
		public void close() {
			if (!open) {
				return;
			}
			open = false;
			for (String peer : peers) {
				manager.peerLost(peer);
			}
			peers.clear();
			manager.channelClosed(this);
		}

		public boolean isOpen() {
			return open;
		}

		public void write(Message message) {
		}

		public Set<String> getPeers() {
			return peers;
		}

		/**
		 * The peer joins the set before the manager is told, so a close that follows will report
		 * it lost.
		 */
		void discover(String peer) {
			peers.add(peer);
			manager.peerDiscovered(peer, this);
		}
	}

	/**
	 * JUnit creates a new instance for each test, so these fields give each test its own listener,
	 * manager and channel; manager must be declared before channel because FakeChannel calls it.
	 */
	private Events listener = new Events();
	private List<Message> received = new ArrayList<Message>();
	/**
	 * Messages handed to manager.process end up in received through this processor.
	 */
	private ChannelManager manager = new ChannelManager(listener, new Processor<Message>() {
		public void process(Message message) {
			received.add(message);
		}
	});
	private FakeChannel channel = new FakeChannel();

	{
		// The instance initializer runs after the field initializers above, so channel exists when
		// it is registered under "c1".
		manager.addChannel("c1", channel);
	}

	@Test
	public void peersFoundAndLostReachTheListener() throws Exception {
		// Discovery produces "add B", confirmation "update B" and loss "remove B", in that order.
		channel.discover("B");
		manager.peerConfirmed("B");
		assertSame(channel, manager.getChannelForPeer("B"));
		manager.peerLost("B");
		assertEquals(List.of("add B", "update B", "remove B"), listener.events);
		assertFalse(manager.hasPeer("B"));
		assertNull(manager.getChannelForPeer("B"));

		Message message = new Message();
		// The manager passes the message on to the processor given to its constructor, unchanged.
		manager.process(message);
		assertSame(message, received.get(0));
	}

	@Test
	public void clearClosesTheChannelsAndKeepsThoseAddedById() {
		FakeChannel connection = new FakeChannel();
		// This channel is added without an id, unlike "c1".
		manager.addChannel(connection);
		channel.discover("B");
		connection.discover("C");
		manager.clear();
		assertTrue(listener.events.containsAll(List.of("remove B", "remove C")));
		assertFalse(manager.hasPeer("B") || manager.hasPeer("C"));
		// After clear only the channel registered under an id remains in the map; the one added
		// without an id is gone.
		assertEquals(Set.of("c1"), manager.getChannels().keySet());
		// The kept channel was closed by clear even though it stays registered.
		assertFalse(channel.isOpen());

		// Reopening and discovering again shows the kept channel still serves peers after clear.
		channel.open();
		channel.discover("B");
		assertSame(channel, manager.getChannelForPeer("B"));
		// removeChannel closes the channel, which reports B lost, and drops "c1" from the map.
		manager.removeChannel("c1");
		assertFalse(channel.isOpen());
		assertFalse(manager.hasChannel("c1") || manager.hasPeer("B"));
	}

	@Test
	public void serverAcceptsAgainWhenReopenedAfterClear() throws Exception {
		// The test connects to the port that getPort reports rather than to the 0 passed here.
		TCP_Server server = new TCP_Server(0, manager);
		manager.addChannel("s1", server);
		server.open();
		manager.clear();
		server.open();
		try (Socket client = new Socket("127.0.0.1", server.getPort())) {
			// Three channels are expected: "c1", "s1" and the one added for the accepted
			// connection; the wait lasts at most 5000 ms.
			assertTrue(Daemon.waitFor(() -> manager.getChannels().size() == 3, 5000));
		} finally {
			// Removing the server in finally happens even when the wait fails.
			manager.removeChannel("s1");
		}
	}
}
