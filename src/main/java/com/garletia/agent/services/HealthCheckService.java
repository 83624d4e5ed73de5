package com.garletia.agent.services;

import com.google.inject.Inject;

import javax.inject.Named;
import javax.inject.Singleton;

import runtime.HostRuntime;

@Named("healthcheck.service")
@Singleton
public class HealthCheckService {

  @Inject
  private HostRuntime runtime;

  /**
   * Ready when the application is deployed and STARTED.
   */
  public boolean isReady(String application) {
    HostRuntime.Artifact artifact = runtime.getApplication(application);
    return artifact != null && "STARTED".equals(artifact.getState());
  }

  /**
   * Ready, and the application declares the API id.
   */
  public boolean isReady(String application, Long apiId) {
    return isReady(application) && runtime.getApplication(application).getApiIds().contains(apiId);
  }
}
