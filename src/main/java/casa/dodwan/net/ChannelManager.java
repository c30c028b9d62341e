package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Suspendable;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Timer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stands between the channels and the upper layer: it registers the channels by id, knows
 * through which channel each peer is reached, tells the PresenceListener of the peers found and
 * lost, and hands the messages received to the Processor.
 *
 * While the Processor (the TransmissionService of a node) is suspended, the peers found are not
 * told; once it resumes, every peer that the channels reach is told again. Channels are never
 * closed for that: a channel's thread cannot be started twice.
 */
public class ChannelManager implements PeerListener, Processor<Message> {

	private PresenceListener listener_;

	private Processor<Message> processor_;

	private Map<String, Channel> channels_ = new ConcurrentSkipListMap<String, Channel>();

	private int counter_ = 0;

	/**
	 * Through which channel each peer is reached.
	 */
	private Map<String, Channel> peers_ = Collections.synchronizedMap(new HashMap<String, Channel>());

	/**
	 * The peers that the PresenceListener knows of.
	 */
	private Set<String> announced_ = Collections.synchronizedSet(new HashSet<String>());

	private TaskTrigger announcer_ = null;

	public ChannelManager(PresenceListener listener, Processor<Message> processor) {
		listener_ = listener;
		processor_ = processor;
	}

	public void addChannel(String id, Channel channel) {
		channels_.put(id, channel);
	}

	/**
	 * Registers a channel made at run time under an id of its own.
	 */
	public synchronized void addChannel(Channel channel) {
		channels_.put("#" + (++counter_), channel);
	}

	public void removeChannel(String id) {
		Channel channel = channels_.remove(id);
		if (channel != null) {
			channel.close();
		}
	}

	public boolean hasChannel(String id) {
		return channels_.containsKey(id);
	}

	public Map<String, Channel> getChannels() {
		return channels_;
	}

	/**
	 * Forgets which peers the PresenceListener knows of; they are told again once resumed.
	 */
	public void clear() {
		announced_.clear();
		listener_.clearPeers();
		announceOnResume();
	}

	public Channel getChannelForPeer(String peer) {
		return peers_.get(peer);
	}

	public boolean hasPeer(String peer) {
		return peers_.containsKey(peer);
	}

	private boolean isSuspended() {
		return processor_ instanceof Suspendable && ((Suspendable) processor_).isSuspended();
	}

	public void peerDiscovered(String peer, Channel channel) {
		peers_.put(peer, channel);
		if (isSuspended()) {
			announceOnResume();
			return;
		}
		announced_.add(peer);
		listener_.addPeer(peer);
	}

	public void peerConfirmed(String peer) {
		if (announced_.contains(peer)) {
			listener_.updatePeer(peer);
		}
	}

	public void peerLost(String peer) {
		peers_.remove(peer);
		announced_.remove(peer);
		listener_.removePeer(peer);
	}

	/**
	 * Forgets a channel that closed, with the peers reached through it.
	 */
	public void channelClosed(Channel channel) {
		channels_.values().removeIf(c -> c == channel);
		synchronized (peers_) {
			peers_.values().removeIf(c -> c == channel);
		}
	}

	public void process(Message message) throws Exception {
		processor_.process(message);
	}

	/**
	 * Checks twice a second whether the Processor has resumed, then tells the PresenceListener of
	 * the peers it does not know of.
	 */
	private synchronized void announceOnResume() {
		if (announcer_ != null) {
			return;
		}
		announcer_ = new TaskTrigger(new Runnable() {
			public void run() {
				announce();
			}
		});
		Timer.getInstance().schedule(announcer_, 500, 500);
	}

	private void announce() {
		if (isSuspended()) {
			return;
		}
		try {
			Set<String> peers;
			synchronized (peers_) {
				peers = new HashSet<String>(peers_.keySet());
			}
			for (String peer : peers) {
				if (!announced_.contains(peer) && peers_.containsKey(peer)) {
					announced_.add(peer);
					listener_.addPeer(peer);
				}
			}
		} catch (Exception e) {
			Logger.log("channels", "warning: could not announce the peers (" + e + ")");
		}
		synchronized (this) {
			announcer_.cancel();
			announcer_ = null;
		}
	}
}
