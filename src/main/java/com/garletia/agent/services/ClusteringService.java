/*
 * Keeps the node's cluster membership as a properties file under the runtime's home, with the keys
 * clusterId and nodeId. The file's presence alone means clustered: reading loads both keys, adding
 * writes the file afresh and replaces any earlier membership, and removing deletes it. The path is
 * rebuilt from the runtime's home on each call.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;
import com.garletia.agent.AgentClusteringException;
import com.garletia.agent.domain.cluster.ClusterMembership;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

import runtime.HostRuntime;

/**
 * The cluster membership is the runtime's cluster file, conf/cluster.properties under its home.
 */
@Named("clustering.service")
@Singleton
public class ClusteringService {

  private static final String CLUSTER_ID = "clusterId";
  private static final String NODE_ID = "nodeId";

  @Inject
  private HostRuntime runtime;

  public boolean isClustered() {
    return clusterFile().isFile();
  }

  public ClusterMembership getClusterMembership() throws AgentClusteringException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(clusterFile())) {
      properties.load(in);
    } catch (IOException e) {
      throw new AgentClusteringException("Cannot read the cluster file: " + e.getMessage());
    }
    // A file missing either key yields null for that id; nothing is checked here.
    return new ClusterMembership(properties.getProperty(CLUSTER_ID), properties.getProperty(NODE_ID));
  }

  public void addToCluster(ClusterMembership clusterMembership) throws AgentClusteringException {
    // Blank ids, e.g. a nodeId of spaces, are refused before anything is written.
    if (clusterMembership == null || StringUtils.isBlank(clusterMembership.getClusterId())
        || StringUtils.isBlank(clusterMembership.getNodeId())) {
      throw new IllegalArgumentException("The cluster id and the node id are required");
    }
    Properties properties = new Properties();
    properties.setProperty(CLUSTER_ID, clusterMembership.getClusterId());
    properties.setProperty(NODE_ID, clusterMembership.getNodeId());
    // Creates conf if it is missing; the result is not checked, so a failure shows up as the write
    // error below.
    clusterFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(clusterFile())) {
      // Replaces the whole file; with a null comment only the timestamp line precedes the two
      // keys.
      properties.store(out, null);
    } catch (IOException e) {
      throw new AgentClusteringException("Cannot write the cluster file: " + e.getMessage());
    }
  }

  public void removeFromCluster() throws AgentClusteringException {
    if (!isClustered()) {
      // Not being clustered is an unchecked UnsupportedOperationException, distinct from a failed
      // delete.
      throw new UnsupportedOperationException("The server is not part of a cluster");
    }
    if (!clusterFile().delete()) {
      throw new AgentClusteringException("Cannot delete the cluster file");
    }
  }

  private File clusterFile() {
    return new File(runtime.getHome(), "conf/cluster.properties");
  }
}
