package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;

import java.util.ArrayList;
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
 */
public class ChannelManager implements PeerListener, Processor<Message> {

	private PresenceListener listener_;

	private Processor<Message> processor_;

	private Map<String, Channel> channels_ = new ConcurrentSkipListMap<String, Channel>();

	/**
	 * Ids of the channels made at run time (TCP connections), as opposed to those added by id.
	 */
	private Set<String> runtimeIds_ = Collections.synchronizedSet(new HashSet<String>());

	private Map<String, Channel> peers_ = Collections.synchronizedMap(new HashMap<String, Channel>());

	private int counter_ = 0;

	public ChannelManager(PresenceListener listener, Processor<Message> processor) {
		listener_ = listener;
		processor_ = processor;
	}

	public void addChannel(String id, Channel channel) {
		channels_.put(id, channel);
	}

	/**
	 * Registers a channel made at run time under an id of its own; it is forgotten once closed.
	 */
	public void addChannel(Channel channel) {
		String id;
		synchronized (this) {
			id = "#" + (++counter_);
		}
		runtimeIds_.add(id);
		channels_.put(id, channel);
	}

	public void removeChannel(String id) {
		Channel channel = channels_.remove(id);
		runtimeIds_.remove(id);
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
	 * Closes every channel, so that the peers are lost. The channels added by id stay registered,
	 * to be opened again.
	 */
	public void clear() {
		for (Channel channel : new ArrayList<Channel>(channels_.values())) {
			channel.close();
		}
		peers_.clear();
	}

	public Channel getChannelForPeer(String peer) {
		return peers_.get(peer);
	}

	public boolean hasPeer(String peer) {
		return peers_.containsKey(peer);
	}

	public void peerDiscovered(String peer, Channel channel) {
		peers_.put(peer, channel);
		listener_.addPeer(peer);
	}

	public void peerConfirmed(String peer) {
		listener_.updatePeer(peer);
	}

	public void peerLost(String peer) {
		peers_.remove(peer);
		listener_.removePeer(peer);
	}

	/**
	 * Forgets the peers reached through a channel that closed, and the channel itself if it was
	 * made at run time.
	 */
	public void channelClosed(Channel channel) {
		for (String id : new ArrayList<String>(runtimeIds_)) {
			if (channels_.get(id) == channel) {
				channels_.remove(id);
				runtimeIds_.remove(id);
			}
		}
		synchronized (peers_) {
			peers_.values().removeIf(c -> c == channel);
		}
	}

	public void process(Message message) throws Exception {
		processor_.process(message);
	}
}
