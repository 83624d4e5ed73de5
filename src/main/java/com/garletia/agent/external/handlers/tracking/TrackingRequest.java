/*
 * Body of a tracking request: application, flow, tracking level and replay level, all held as
 * plain text and exposed through getters only.
 */
package com.garletia.agent.external.handlers.tracking;

public class TrackingRequest {

  private String applicationName;
  private String flowName;
  private String trackingLevel;
  private String replayLevel;

  public String getApplicationName() {
    return applicationName;
  }

  public String getFlowName() {
    return flowName;
  }

  public String getTrackingLevel() {
    return trackingLevel;
  }

  public String getReplayLevel() {
    return replayLevel;
  }
}
