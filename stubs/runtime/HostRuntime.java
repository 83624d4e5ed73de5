/*
 * Stand-in for the application runtime that hosts the agent. The runtime is a whole host program
 * and is not rebuilt here: this class keeps a home folder and, in memory, the deployed applications
 * and domains, reading their flows, API ids and domain from the artifact's XML files. It runs no
 * messages. Its main plays the host: it starts the runtime, then the agent.
 */
package runtime;

import com.garletia.agent.Agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostRuntime {

  private static final Logger LOGGER = LogManager.getLogger(HostRuntime.class);
  private static final Pattern FLOW = Pattern.compile("<flow\\s(?:[^>]*\\s)?name=\"([^\"]+)\"");
  private static final Pattern API_ID = Pattern.compile("\\sapiId=\"(\\d+)\"");
  private static final Pattern DOMAIN = Pattern.compile("\\sdomain=\"([^\"]+)\"");

  private final File home;
  private final CountDownLatch shutdown = new CountDownLatch(1);
  private volatile boolean started;
  private final Map<String, Artifact> applications = new LinkedHashMap<>();
  private final Map<String, Artifact> domains = new LinkedHashMap<>();

  public HostRuntime(File home) {
    this.home = home;
  }

  public static void main(String[] args) throws Exception {
    HostRuntime runtime = new HostRuntime(new File(args.length > 0 ? args[0] : "runtime-home"));
    runtime.start();
    Agent agent = new Agent(runtime);
    runtime.shutdown.await();
    agent.stop();
    System.exit(0);
  }

  public File getHome() {
    return home;
  }

  public boolean isStarted() {
    return started;
  }

  public synchronized void start() {
    home.mkdirs();
    started = true;
    LOGGER.info("Runtime started on {}", home.getAbsolutePath());
  }

  /**
   * Stops and starts again. What is deployed stays.
   */
  public synchronized void restart() {
    checkStarted();
    started = false;
    LOGGER.info("Runtime stopped");
    start();
  }

  /**
   * Shuts down on another thread, so that the caller's answer goes out first.
   */
  public synchronized void shutdown() {
    checkStarted();
    new Thread(() -> {
      started = false;
      LOGGER.info("Runtime shut down");
      shutdown.countDown();
    }).start();
  }

  private void checkStarted() {
    if (!started) {
      throw new IllegalStateException("The runtime is not started");
    }
  }

  public synchronized List<Artifact> getApplications() {
    return new ArrayList<>(applications.values());
  }

  public synchronized Artifact getApplication(String name) {
    return applications.get(name);
  }

  public synchronized void deployApplication(String name, byte[] zip, Map<String, Map> configuration) {
    applications.put(name, new Artifact(name, zip, configuration));
  }

  /**
   * A null zip redeploys the artifact that the runtime holds.
   */
  public synchronized void redeployApplication(String name, byte[] zip, Map<String, Map> configuration) {
    Artifact application = application(name);
    deployApplication(name, zip != null ? zip : application.zip, configuration);
  }

  public synchronized void undeployApplication(String name) {
    application(name);
    applications.remove(name);
    LOGGER.info("Undeployed {}", name);
  }

  public synchronized void startApplication(String name) {
    application(name).changeState("STOPPED", "STARTED");
  }

  public synchronized void stopApplication(String name) {
    application(name).changeState("STARTED", "STOPPED");
  }

  public synchronized Map<String, String> getFlows(String application) {
    return new LinkedHashMap<>(application(application).flows);
  }

  public synchronized void setFlowState(String application, String flow, String state) {
    application(application).flow(flow).flows.put(flow, state);
    LOGGER.info("Flow {} of {} is {}", flow, application, state);
  }

  /**
   * Nothing runs here, so no flow has an active stack.
   */
  public synchronized List<String> getActiveFlowStacks(String application) {
    application(application);
    return new ArrayList<>();
  }

  public synchronized void track(String application, String flow, String trackingLevel, String replayLevel) {
    application(application).flow(flow).tracking.put(flow, trackingLevel + "/" + replayLevel);
    LOGGER.info("Tracking flow {} of {} at level {}, replay level {}", flow, application, trackingLevel, replayLevel);
  }

  public synchronized void untrack(String application, String flow) {
    application(application).flow(flow).tracking.remove(flow);
    LOGGER.info("Untracked flow {} of {}", flow, application);
  }

  public synchronized List<String> getDomains() {
    return new ArrayList<>(domains.keySet());
  }

  public synchronized void deployDomain(String name, byte[] zip) {
    domains.put(name, new Artifact(name, zip, null));
  }

  public synchronized void redeployDomain(String name) {
    deployDomain(name, domain(name).zip);
  }

  public synchronized void undeployDomain(String name) {
    domain(name);
    domains.remove(name);
    LOGGER.info("Undeployed domain {}", name);
  }

  private Artifact application(String name) {
    return find(applications, "application", name);
  }

  private Artifact domain(String name) {
    return find(domains, "domain", name);
  }

  private static Artifact find(Map<String, Artifact> artifacts, String kind, String name) {
    Artifact artifact = artifacts.get(name);
    if (artifact == null) {
      throw new IllegalArgumentException("No such " + kind + ": " + name);
    }
    return artifact;
  }

  /**
   * A deployed application or domain, read from its zip. A zip that is not readable or holds no
   * XML file is DEPLOYMENT_FAILED.
   */
  public static class Artifact {

    private final String name;
    private final byte[] zip;
    private String domain = "default";
    private String state = "DEPLOYMENT_FAILED";
    private final Map<String, String> flows = new LinkedHashMap<>();
    private final Map<String, String> tracking = new LinkedHashMap<>();
    private final Set<Long> apiIds = new HashSet<>();

    Artifact(String name, byte[] zip, Map<String, Map> configuration) {
      this.name = name;
      this.zip = zip;
      try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
          if (entry.getName().endsWith(".xml")) {
            state = "STARTED";
            read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
          }
        }
      } catch (IOException e) {
        state = "DEPLOYMENT_FAILED";
      }
      LOGGER.info("Deployed {} ({}, flows {}, API ids {}) with configuration {}", name, state, flows.keySet(), apiIds,
          configuration);
    }

    private void read(String xml) {
      for (Matcher flow = FLOW.matcher(xml); flow.find(); ) {
        flows.put(flow.group(1), state);
      }
      for (Matcher apiId = API_ID.matcher(xml); apiId.find(); ) {
        apiIds.add(Long.valueOf(apiId.group(1)));
      }
      Matcher domainName = DOMAIN.matcher(xml);
      if (domainName.find()) {
        domain = domainName.group(1);
      }
    }

    private void changeState(String from, String to) {
      if (!state.equals(from)) {
        throw new IllegalStateException("The application is " + state);
      }
      state = to;
      flows.replaceAll((flow, flowState) -> to);
    }

    /**
     * This artifact, once the flow is known to be one of its own.
     */
    private Artifact flow(String name) {
      if (!flows.containsKey(name)) {
        throw new IllegalArgumentException("No such flow: " + name);
      }
      return this;
    }

    public String getName() {
      return name;
    }

    public String getDomain() {
      return domain;
    }

    public String getState() {
      return state;
    }

    public Set<Long> getApiIds() {
      return apiIds;
    }
  }
}
