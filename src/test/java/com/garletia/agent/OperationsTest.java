/*
 * Covers the agent's operational endpoints: joining and leaving a cluster, which writes and
 * deletes conf/cluster.properties, replacing the plugins/agent folder from an uploaded zip,
 * tracking flows, and readiness checks for an application and its API ids. Tracking is checked
 * through the runtime's log: a WriterAppender added to the HostRuntime logger captures the
 * messages for the length of the calls and is removed afterwards.
 */
package com.garletia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.Test;

import runtime.HostRuntime;

public class OperationsTest extends AgentTestSupport {

  private static final String MEMBERSHIP = "{\"clusterId\":\"east\",\"nodeId\":\"2\"}";

  @Test
  public void joinsAndLeavesTheCluster() throws Exception {
    // Before joining, GET reports ServerNotClustered; a membership without nodeId is refused with
    // 400.
    assertTrue(call("GET", "/clusters").body().contains("ServerNotClustered"));
    assertEquals(400, json("POST", "/clusters", "{\"clusterId\":\"east\"}").statusCode());
    assertEquals(MEMBERSHIP, json("POST", "/clusters", MEMBERSHIP).body());
    File clusterFile = new File(home.getRoot(), "conf/cluster.properties");
    assertTrue(Files.readString(clusterFile.toPath()).contains("clusterId=east"));
    assertEquals(MEMBERSHIP, call("GET", "/clusters").body());

    // Leaving deletes the cluster file, and leaving again when not clustered gives 400.
    assertEquals(204, call("DELETE", "/clusters").statusCode());
    assertFalse(clusterFile.exists());
    assertEquals(400, call("DELETE", "/clusters").statusCode());
  }

  @Test
  public void upgradeReplacesTheAgentFolder() throws Exception {
    File agentFolder = new File(home.getRoot(), "plugins/agent");
    agentFolder.mkdirs();
    Files.writeString(new File(agentFolder, "old.jar").toPath(), "old");
    // The folder is replaced as a whole: entries land at their zip paths, and old.jar, which the
    // zip lacks, is gone; a body that is not a zip gives 400.
    assertEquals(202, zip("PUT", "/components/agent", zipOf("lib/agent.jar", "new", "agent.properties", "a=1"))
        .statusCode());
    assertEquals("new", Files.readString(new File(agentFolder, "lib/agent.jar").toPath()));
    assertFalse(new File(agentFolder, "old.jar").exists());
    assertEquals(400, zip("PUT", "/components/agent", "not a zip".getBytes()).statusCode());
  }

  @Test
  public void tracksEveryFlowOrOne() throws Exception {
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    StringWriter log = new StringWriter();
    // The %m%n pattern keeps only the message and a newline, so the captured log can be compared
    // as exact text.
    WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
        null, log, "tracking", false, true);
    appender.start();
    Logger logger = (Logger) LogManager.getLogger(HostRuntime.class);
    logger.addAppender(appender);
    try {
      String request = "{\"applicationName\":\"shop\",\"trackingLevel\":\"DEBUG\",\"replayLevel\":\"NONE\"";
      assertEquals(202, json("POST", "/tracking", request + "}").statusCode());
      assertEquals(202, json("DELETE", "/tracking", request + ",\"flowName\":\"invoices\"}").statusCode());
      assertEquals(202, json("DELETE", "/tracking", request + "}").statusCode());
    } finally {
      // Removal sits in finally so that the appender stops capturing from the logger even when a
      // call fails.
      logger.removeAppender(appender);
    }
    // POST without flowName tracks every flow in descriptor order, DELETE naming invoices untracks
    // only that flow, and DELETE without a flow untracks both, so invoices is untracked twice.
    assertEquals("Tracking flow orders of shop at level DEBUG, replay level NONE\n"
        + "Tracking flow invoices of shop at level DEBUG, replay level NONE\n"
        + "Untracked flow invoices of shop\n"
        + "Untracked flow orders of shop\nUntracked flow invoices of shop\n", log.toString());
  }

  @Test
  public void readyWhileStartedAndDeclaringTheApi() throws Exception {
    // Readiness gives 409 before shop exists, 200 once it is started and for its declared API id
    // 42 but 409 for 43, and 409 for both once shop is stopped.
    assertEquals(409, call("GET", "/healthcheck/applications/shop/ready").statusCode());
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    assertEquals(200, call("GET", "/healthcheck/applications/shop/ready").statusCode());
    assertEquals(200, call("GET", "/healthcheck/applications/shop/api/42/ready").statusCode());
    assertEquals(409, call("GET", "/healthcheck/applications/shop/api/43/ready").statusCode());
    call("PUT", "/applications/shop/stop");
    assertEquals(409, call("GET", "/healthcheck/applications/shop/ready").statusCode());
    assertEquals(409, call("GET", "/healthcheck/applications/shop/api/42/ready").statusCode());
  }
}
