package casa.dodwan.util;

/**
 * This is the listener interface to be implemented by objects that need to
 * process the arrival of remote daemons.
 */
public interface PresenceListener {
  /**
   * Announce the presence of the given peer in the group.
   * 
   * @param host the peer host name.
   */
  public void addPeer(String host);
  
  /**
   * Remove the given peer from presence table.
   * 
   * @param host the peer host name.
   */
  public void removePeer(String host);
  
  /**
   * Update the given peer in the group of peers.
   * 
   * @param host the peer host name.
   */
  public void updatePeer(String host);
  
  /**
   * Clear peers from the group of peer.
   */
  public void clearPeers();
}
