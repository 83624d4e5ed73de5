/*
 * Cluster id and node id pair, read from and written to the cluster file; the no-argument
 * constructor leaves both null.
 */
package com.garletia.agent.domain.cluster;

public class ClusterMembership {

  private String clusterId;
  private String nodeId;

  public ClusterMembership() {
  }

  public ClusterMembership(String clusterId, String nodeId) {
    this.clusterId = clusterId;
    this.nodeId = nodeId;
  }

  public String getClusterId() {
    return clusterId;
  }

  public String getNodeId() {
    return nodeId;
  }
}
