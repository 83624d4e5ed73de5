/*
 * Starts the main of runtime.HostRuntime in a child JVM on this test's class path, with a
 * temporary home and its output written to out.log, to check the two ways the process ends:
 * keep-alive once pings stop, and the SHUTDOWN action. The child is killed after each test whether
 * or not it has exited.
 */
package com.garletia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpRequest.BodyPublishers;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the host's main in its own process, as the README starts it, for the paths that end the
 * process.
 */
public class HostProcessTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private Process process;

  @After
  public void killProcess() {
    process.destroyForcibly();
  }

  private int start(String properties) throws Exception {
    int port = AgentTestSupport.freePort();
    AgentTestSupport.writeProperties(home.getRoot(), port, properties);
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "runtime.HostRuntime",
        home.getRoot().getPath()).redirectErrorStream(true).redirectOutput(home.newFile("out.log")).start();
    return port;
  }

  /**
   * Returns 0 instead of throwing while the child is not yet listening, so callers can poll until
   * a real status appears.
   */
  private static int ping(int port) throws Exception {
    try {
      return AgentTestSupport.call(port, "GET", "/agent/ping", null, BodyPublishers.noBody()).statusCode();
    } catch (java.io.IOException e) {
      return 0;
    }
  }

  @Test
  public void keepAliveFromPropertiesEndsTheProcessWhenPingsStop() throws Exception {
    // Keep-alive is switched on from the properties with a startBuffer of 4000; after it first
    // answers, pings every 100 ms for five seconds must all get 200, and once they stop the
    // process must exit on its own with code 0 within ten seconds.
    int port = start("keep.alive.request.handler.enabled=true\nkeep.alive.request.handler.startBuffer=4000\n");
    for (int i = 0; i < 300 && ping(port) != 200; i++) {
      Thread.sleep(100);
    }
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      assertEquals(200, ping(port));
    }
    assertTrue(process.isAlive());
    assertTrue(process.waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
  }

  @Test
  public void shutdownEndsTheProcess() throws Exception {
    int port = start("");
    // With keep-alive off, ping answers 403, which here only shows that the agent is listening.
    for (int i = 0; i < 300 && ping(port) != 403; i++) {
      Thread.sleep(100);
    }
    assertEquals(202, AgentTestSupport.call(port, "PUT", "/actions", "application/json",
        BodyPublishers.ofString("{\"actionType\":\"SHUTDOWN\"}")).statusCode());
    assertTrue(process.waitFor(10, TimeUnit.SECONDS));
  }
}
