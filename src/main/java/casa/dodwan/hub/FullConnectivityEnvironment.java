/*
 * Environment in which connectivity follows from online flags alone: nodes live in a map from id
 * to online flag, and status and connection updates have no effect.
 */
package casa.dodwan.hub;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FullConnectivityEnvironment implements Environment {
  private Map<String, Boolean> nodes_ = new HashMap<String, Boolean>();
  
  public void addNode(String nodeId, boolean online) {
    nodes_.put(nodeId, new Boolean(online));
  }

  public void deleteNode(String nodeId) {
    nodes_.remove(nodeId);
  }

  public void setNode(String nodeId, boolean online) {
    // Does the same as addNode, so an unknown id is added.
    nodes_.put(nodeId, new Boolean(online));
  }

  public void setNodeStatus(String nodeId, String status) {
  }

  public void setConnectionStatus(String nodeId1, String nodeId2, boolean connected) {
  }

  public boolean isOnline(String nodeId) {
    Boolean online = nodes_.get(nodeId);
    // Unknown ids count as offline.
    if(online == null)
      return false;
    return online;
  }

  public Set<String> getNodes() {
    // The live key view of the map.
    return nodes_.keySet();
  }
  
  public boolean isNode(String nodeId) {
    return nodes_.containsKey(nodeId);
  }
  
  public boolean arePeers(String node1Id, String node2Id) {
    return isOnline(node1Id)  && isOnline(node2Id);
  }
  
  // Every online node is a peer of every other online node
  public Collection<String> getPeers(String nodeId) {
    Set<String> peers = new HashSet<String>();
    Boolean state = nodes_.get(nodeId);
    // An unknown or offline node has no peers.
    if(state == null || !state.booleanValue())
      return peers;
    // Adds every registered id, whatever its online flag, and then drops the node itself.
    for(String id : nodes_.keySet())
      peers.add(id);
    peers.remove(nodeId);
    return peers;
  }
}
