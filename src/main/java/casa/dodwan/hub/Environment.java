/*
 * Model of a set of nodes, each online or offline, with per-node status, pairwise connection
 * state, and queries for which nodes count as peers.
 */
package casa.dodwan.hub;

import java.util.Collection;

public interface Environment {
  public void addNode(String nodeId, boolean online);
  public void deleteNode(String nodeId);
  public void setNode(String nodeId, boolean online);
  public void setNodeStatus(String nodeId, String status);
  public void setConnectionStatus(String nodeId1, String nodeId2, boolean connected);
  public boolean isNode(String nodeId);
  public boolean isOnline(String nodeId);
  public Collection<String> getNodes();
  public boolean arePeers(String node1Id, String node2id);
  public Collection<String> getPeers(String nodeId);
}
