/*
 * Base class for the HTTP tests: before each test it picks a free loopback port, writes
 * conf/agent.properties into a JUnit temporary folder, starts a HostRuntime on that folder and
 * builds an Agent for it, and after each test it stops the agent. Subclasses reach the agent
 * through call, json and zip, which all go through one static call method and one shared HTTP/1.1
 * client, and build artifacts with zipOf.
 */
package com.garletia.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import runtime.HostRuntime;

/**
 * Starts the runtime stand-in and the agent on a temporary home and a free localhost port for each
 * test, and calls the agent over HTTP.
 */
public abstract class AgentTestSupport {

  /**
   * Descriptor in domain sales with two flows, orders declaring API id 42 and invoices declaring
   * none; tests deploy it zipped as app.xml.
   */
  protected static final String APP_XML = "<app domain=\"sales\">\n  <flow name=\"orders\" apiId=\"42\"/>\n"
      + "  <flow name=\"invoices\"/>\n</app>";
  private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  protected HostRuntime runtime;
  protected int port;
  private Agent agent;

  @Before
  public void startAgent() throws Exception {
    port = freePort();
    // Only the port is written here; HostProcessTest passes extra property lines through the same
    // method.
    writeProperties(home.getRoot(), port, "");
    runtime = new HostRuntime(home.getRoot());
    // The runtime is started before the Agent is built on it, the same order the host's main uses.
    runtime.start();
    agent = new Agent(runtime);
  }

  @After
  public void stopAgent() throws Exception {
    agent.stop();
  }

  protected static int freePort() throws IOException {
    // Binding port 0 lets the system choose a free port; the socket is closed on return, so the
    // port is free for the agent to bind.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  protected static void writeProperties(File home, int port, String properties) throws IOException {
    new File(home, "conf").mkdirs();
    // Files.writeString replaces any earlier file, and the extra properties follow the port line,
    // so they must bring their own line breaks.
    Files.writeString(new File(home, "conf/agent.properties").toPath(), "port=" + port + "\n" + properties);
  }

  protected static HttpResponse<String> call(int port, String method, String path, String contentType,
      BodyPublisher body) throws Exception {
    // The method name is passed as given, so PATCH and DELETE with a body can be sent like any
    // other verb.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).method(method, body);
    // A null content type sends no Content-Type header at all.
    if (contentType != null) {
      request.header("Content-Type", contentType);
    }
    return CLIENT.send(request.build(), BodyHandlers.ofString());
  }

  protected HttpResponse<String> call(String method, String path) throws Exception {
    return call(port, method, path, null, BodyPublishers.noBody());
  }

  protected HttpResponse<String> json(String method, String path, String json) throws Exception {
    return call(port, method, path, "application/json", BodyPublishers.ofString(json));
  }

  protected HttpResponse<String> zip(String method, String path, byte[] zip) throws Exception {
    return call(port, method, path, "application/octet-stream", BodyPublishers.ofByteArray(zip));
  }

  /**
   * A zip built in memory from entry names and their text.
   */
  protected static byte[] zipOf(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments alternate entry name and entry text, so zipOf("app.xml", APP_XML) gives one
      // entry; an odd count leaves a last name with no text and throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // The try block closes the zip stream before the bytes are taken, so the central directory has
    // been written and the archive is complete.
    return bytes.toByteArray();
  }
}
