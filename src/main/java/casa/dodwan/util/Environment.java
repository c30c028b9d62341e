/*
 * Tracks which peers are present, as reported through the PresenceListener calls, and forwards
 * each event to its own listeners. Current peers live in peers_. Removed or cleared peers move to
 * oldPeers_, so a returning peer gets its earlier Host back, profile included. Every method
 * synchronizes on the environment, and listeners are notified while that lock is held.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Environment extends Listenable<PresenceListener>
    implements PresenceListener {

    /**
     * Peers currently present, keyed by host name.
     */
    private Map<String, Host> peers_ =
        new HashMap<String, Host>();
    /**
     * Hosts of departed peers, kept so their records survive until the peer returns.
     */
    private Map<String, Host> oldPeers_ =
        new HashMap<String, Host>();
    private Host localHost_;

    public Environment() {
        super();
        localHost_ = new Host(SystemEnvironment.host);
    }

    @Override
    public synchronized void addPeer(String hostName) {
        Host peer = peers_.get(hostName);
        if (peer==null) {
            if ((peer = oldPeers_.get(hostName))==null) {
                peer = new Host(hostName);
            } else
                oldPeers_.remove(hostName);
            
            peer.busy.set(false);
            peers_.put(hostName, peer);
        }
        peer.lastAnnounce = System.currentTimeMillis();
        
        for (PresenceListener listener : getListeners())
            listener.addPeer(hostName);
    }

    @Override
    public synchronized void removePeer(String hostName) {

        Host peer = peers_.get(hostName);
        // Unknown names are ignored and raise no event.
        if (peer==null) return;

        oldPeers_.put(hostName, peer);
        peers_.remove(hostName);

        for (PresenceListener listener : getListeners())
            listener.removePeer(hostName);
    }
    
    @Override
    public synchronized void clearPeers() {
    	// We keep a copy of the old peers
    	oldPeers_.putAll(peers_);
    	// But remove them all
    	peers_.clear();

        for (PresenceListener listener : getListeners())
            listener.clearPeers();
    }

    @Override
    public synchronized void updatePeer(String hostName) {

        Host peer = peers_.get(hostName);
        if (peer==null) return;

        peer.lastAnnounce = System.currentTimeMillis();
        
        for (PresenceListener listener : getListeners())
            listener.updatePeer(hostName);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public synchronized Set<String> getIds() {
        return new HashSet<String>(peers_.keySet());
    }

    public synchronized Collection<Host> getPeers() {
        return new ArrayList<Host>(peers_.values());
    }

    public synchronized boolean isPeer(String i) {
        return peers_.containsKey(i);
    }

    public synchronized Host getPeer(String i) {
        return peers_.get(i);
    }
    
    /**
     * Creates the Host in peers_ if absent, without checking oldPeers_ and without notifying
     * listeners.
     */
    public synchronized void setPeerProfile(String peer,
        Set<Descriptor> profile) {
        Host peerInstance = peers_.get(peer);
        if (peerInstance==null) {
            peerInstance = new Host(peer);
        	peers_.put(peer, peerInstance);
        }
        peerInstance.profile = profile;
    }
    
    public synchronized Host getLocalHost() {
    	return localHost_; 
    }
 
    public synchronized Set<Descriptor> getLocalProfile() {
        return localHost_.profile;
    }
    
}
