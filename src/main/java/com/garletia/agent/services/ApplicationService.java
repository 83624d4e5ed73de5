/*
 * Turns application operations into HostRuntime calls. Each change runs through locked, which
 * keeps one ReentrantLock per name in a shared map and fails at once with
 * ConcurrentDeploymentException instead of waiting; DomainService uses the same map under prefixed
 * names. Artifacts given as a stream or a URL are read fully into bytes inside the lock before the
 * runtime sees them. Queries read the runtime directly without locking, and flow changes first
 * check that the application is STARTED.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;
import com.garletia.agent.domain.deployment.Application;
import com.garletia.agent.domain.deployment.ArtifactState;
import com.garletia.agent.domain.flows.Flow;
import com.garletia.agent.exception.AgentApplicationConfigurationException;
import com.garletia.agent.exception.AgentDeploymentException;
import com.garletia.agent.exception.ConcurrentDeploymentException;
import com.garletia.agent.exception.NoSuchApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

import runtime.HostRuntime;

/**
 * Applications deployed in the runtime. Each deploy, redeploy, undeploy, start or stop holds the
 * application's lock while the runtime does it.
 */
@Named("application.service")
@Singleton
public class ApplicationService {

  @Inject
  private HostRuntime runtime;

  /**
   * Locks are created on first use of a name and never removed, so a name keeps the same lock for
   * the service's lifetime.
   */
  private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  /**
   * The deployed applications, or null when there are none.
   */
  public List<Application> listApplications() {
    List<Application> applications = new ArrayList<>();
    runtime.getApplications().forEach(artifact -> applications.add(toApplication(artifact)));
    // Callers get null rather than an empty list when nothing is deployed.
    return applications.isEmpty() ? null : applications;
  }

  /**
   * The application, or null for an unknown name.
   */
  public Application getApplication(String name) {
    HostRuntime.Artifact artifact = runtime.getApplication(name);
    return artifact == null ? null : toApplication(artifact);
  }

  public Application getApplicationSynchronized(String name) throws ConcurrentDeploymentException {
    // The empty operation succeeds only if no operation holds the lock at that moment, so the read
    // fails during a deployment instead of waiting for it.
    locked(name, () -> { });
    return getApplication(name);
  }

  public void deploy(String name, InputStream artifact, Map<String, Map> configuration) throws AgentDeploymentException {
    // The stream is read inside the lock, so a slow upload keeps the name locked; a read failure
    // becomes IllegalArgumentException and the lock is still released.
    locked(name, () -> runtime.deployApplication(name, read(artifact), configuration));
  }

  public void deploy(String name, String url, Map<String, Map> configuration) throws AgentDeploymentException {
    locked(name, () -> runtime.deployApplication(name, read(url), configuration));
  }

  public void redeploy(String name, InputStream artifact, Map<String, Map> configuration) throws AgentDeploymentException {
    locked(name, () -> runtime.redeployApplication(name, read(artifact), configuration));
  }

  public void redeploy(String name, String url, Map<String, Map> configuration) throws AgentDeploymentException {
    locked(name, () -> runtime.redeployApplication(name, read(url), configuration));
  }

  /**
   * Redeploys the artifact that the runtime holds, with the given configuration.
   */
  public void redeploy(String name, Map<String, Map> configuration) throws AgentDeploymentException {
    locked(name, () -> runtime.redeployApplication(name, null, configuration));
  }

  public void undeploy(String name) throws AgentDeploymentException, IllegalAccessException {
    locked(name, () -> runtime.undeployApplication(name));
  }

  public void stop(String name) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.stopApplication(name));
  }

  public void start(String name) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.startApplication(name));
  }

  public List<Flow> getFlows(String name) {
    List<Flow> flows = new ArrayList<>();
    // Built from the runtime's flow-name-to-state map, in that map's iteration order.
    runtime.getFlows(name).forEach((flow, state) -> flows.add(new Flow(flow, state)));
    return flows;
  }

  public void stopFlow(String name, String flow) throws AgentApplicationConfigurationException {
    // Only started applications may have flows switched; the new state is passed as the enum's
    // name, e.g. STOPPED.
    checkStarted(name);
    runtime.setFlowState(name, flow, ArtifactState.STOPPED.name());
  }

  public void startFlow(String name, String flow) throws AgentApplicationConfigurationException {
    checkStarted(name);
    runtime.setFlowState(name, flow, ArtifactState.STARTED.name());
  }

  public List<String> getCurrentlyActiveFlowStacks(String name) throws NoSuchApplicationException {
    // An unknown application is a checked NoSuchApplicationException here, whereas getApplication
    // returns null.
    if (runtime.getApplication(name) == null) {
      throw new NoSuchApplicationException("No such application: " + name);
    }
    return runtime.getActiveFlowStacks(name);
  }

  /**
   * Runs the operation while holding the artifact's lock; a lock that is held already is a
   * ConcurrentDeploymentException.
   */
  void locked(String artifact, Runnable operation) throws ConcurrentDeploymentException {
    // computeIfAbsent on the ConcurrentHashMap makes concurrent first callers share one lock.
    ReentrantLock lock = locks.computeIfAbsent(artifact, key -> new ReentrantLock());
    // tryLock never waits; because the lock is reentrant, a thread that already holds it, such as
    // one calling back in from inside an operation, succeeds.
    if (!lock.tryLock()) {
      throw new ConcurrentDeploymentException("There is another deployment operation in progress on " + artifact);
    }
    try {
      operation.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Reads an artifact from any URL that java.net.URL opens; a missing or unreadable one is an
   * IllegalArgumentException.
   */
  static byte[] read(String url) {
    if (url == null) {
      throw new IllegalArgumentException("The artifact URL is missing");
    }
    // DomainService also reads domain archives through this; a malformed URL is an IOException
    // too, so it also becomes IllegalArgumentException, and the cause is dropped.
    try (InputStream in = new URL(url).openStream()) {
      return IOUtils.toByteArray(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read the artifact from " + url);
    }
  }

  private static byte[] read(InputStream artifact) {
    try {
      // The caller's stream is read to its end but not closed here.
      return IOUtils.toByteArray(artifact);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read the uploaded artifact");
    }
  }

  private void checkStarted(String name) throws AgentApplicationConfigurationException {
    // A missing application is an unchecked IllegalArgumentException here, while a stopped one is
    // the checked exception below.
    Application application = getApplication(name);
    if (application == null) {
      throw new IllegalArgumentException("No such application: " + name);
    }
    if (application.getState() != ArtifactState.STARTED) {
      throw new AgentApplicationConfigurationException("The application " + name + " is not started");
    }
  }

  private static Application toApplication(HostRuntime.Artifact artifact) {
    // ArtifactState.valueOf throws IllegalArgumentException for any runtime state string outside
    // the enum's four names.
    return new Application(artifact.getName(), artifact.getDomain(), ArtifactState.valueOf(artifact.getState()));
  }
}
