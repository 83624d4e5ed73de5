/*
 * Applies or clears tracking on an application's flows through the injected HostRuntime; the
 * application-wide overloads read the flow names from getFlows at call time and hand each one to
 * the per-flow overload, which makes the single runtime call.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;

import javax.inject.Named;
import javax.inject.Singleton;

import runtime.HostRuntime;

/**
 * Tracking levels of an application's flows, kept by the runtime.
 */
@Named("tracking.service")
@Singleton
public class TrackingService {

  @Inject
  private HostRuntime runtime;

  public void track(String application, String trackingLevel, String replayLevel) {
    runtime.getFlows(application).keySet().forEach(flow -> track(application, flow, trackingLevel, replayLevel));
  }

  public void track(String application, String flow, String trackingLevel, String replayLevel) {
    runtime.track(application, flow, trackingLevel, replayLevel);
  }

  public void untrack(String application) {
    runtime.getFlows(application).keySet().forEach(flow -> untrack(application, flow));
  }

  public void untrack(String application, String flow) {
    runtime.untrack(application, flow);
  }
}
