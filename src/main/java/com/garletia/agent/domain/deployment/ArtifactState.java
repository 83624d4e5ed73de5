/*
 * Application states; ApplicationService maps runtime state strings onto these by exact name.
 */
package com.garletia.agent.domain.deployment;

public enum ArtifactState {
  STARTED, STOPPED, DESTROYED, DEPLOYMENT_FAILED
}
