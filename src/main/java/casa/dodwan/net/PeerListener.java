/*
 * Callbacks reporting a peer, named by id, as discovered over a channel, confirmed or lost.
 */
package casa.dodwan.net;

public interface PeerListener {
	public void peerDiscovered(String id, Channel c);

	public void peerConfirmed(String id);
	
	public void peerLost(String id);
}
