/*
 * Deployment request body: an artifact URL plus named configuration maps, the shape
 * ApplicationService's deploy methods take.
 */
package com.garletia.agent.external.handlers.deployment;

import java.util.Map;

public class DeploymentRequest {

  String url;
  private Map<String, Map> configuration;

  public String getUrl() {
    return url;
  }

  public Map<String, Map> getConfiguration() {
    return configuration;
  }
}
