/*
 * Maps domain operations onto HostRuntime. Listing and lookup read the runtime's domain names,
 * while deploy, undeploy and redeploy run under ApplicationService's locks. A domain archive given
 * by URL is read with ApplicationService.read inside the lock.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;
import com.garletia.agent.domain.deployment.Domain;
import com.garletia.agent.exception.ConcurrentDeploymentException;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import runtime.HostRuntime;

/**
 * Domains deployed in the runtime, under the same locks as the applications.
 */
@Named("domain.service")
@Singleton
public class DomainService {

  @Inject
  private HostRuntime runtime;

  @Inject
  private ApplicationService applicationService;

  public List<Domain> listDomains() {
    List<Domain> domains = new ArrayList<>();
    runtime.getDomains().forEach(name -> domains.add(new Domain(name)));
    return domains;
  }

  public Domain getDomain(String name) {
    // Checked against the full list of names; an unknown name gives null.
    return runtime.getDomains().contains(name) ? new Domain(name) : null;
  }

  public void deploy(String name, String url) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.deployDomain(name, ApplicationService.read(url)));
  }

  public void deploy(String name, byte[] zip) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.deployDomain(name, zip));
  }

  public void undeploy(String name) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.undeployDomain(name));
  }

  public void redeploy(String name) throws ConcurrentDeploymentException {
    locked(name, () -> runtime.redeployDomain(name));
  }

  private void locked(String name, Runnable operation) throws ConcurrentDeploymentException {
    // The key is prefixed, e.g. a domain named shared locks on "domain shared", so it never shares
    // a lock with an application named shared.
    applicationService.locked("domain " + name, operation);
  }
}
