/*
 * Exercises the application and domain endpoints: deploying from a raw zip body, from a JSON body
 * naming a file URL, or from a multipart form, then listing, stopping, starting, restarting and
 * undeploying, plus single-flow control, flow stacks and the lock held while a deployment is in
 * progress. Most artifacts are zipOf("app.xml", APP_XML), so a deployed shop lies in domain sales
 * with flows orders and invoices. Answers are checked by status code and by exact JSON, with SHOP
 * as the expected form of a started shop.
 */
package com.garletia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ApplicationsTest extends AgentTestSupport {

  private static final String SHOP = "{\"name\":\"shop\",\"domain\":\"sales\",\"state\":\"STARTED\"}";

  /**
   * Builds the multipart/form-data body by hand: a text part named configuration and a file part
   * holding the zip, each opened by a boundary line, then a closing boundary ending in two dashes,
   * with CRLF line ends as the multipart format requires.
   */
  private HttpResponse<String> multipart(String path, String configuration, byte[] zip) throws Exception {
    String boundary = "part-boundary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"configuration\"\r\n\r\n" + configuration
        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.zip\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(zip);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return call(port, "PUT", path, "multipart/form-data; boundary=" + boundary,
        BodyPublishers.ofByteArray(body.toByteArray()));
  }

  @Test
  public void deploysListsAndUndeploys() throws Exception {
    // With no applications the list answers 204 with no body, whereas the domain list answers []
    // when empty.
    assertEquals(204, call("GET", "/applications").statusCode());
    // A raw octet-stream body is taken as the artifact itself, and the deployment is accepted with
    // 202.
    assertEquals(202, zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML)).statusCode());
    assertEquals("[" + SHOP + "]", call("GET", "/applications").body());
    assertEquals(SHOP, call("GET", "/applications/shop").body());
    assertEquals(404, call("GET", "/applications/unknown").statusCode());

    assertEquals(202, call("DELETE", "/applications/shop").statusCode());
    assertEquals(204, call("GET", "/applications").statusCode());
    assertEquals(404, call("DELETE", "/applications/shop").statusCode());
  }

  @Test
  public void deploysFromUrlAndMultipartAndRedeploysWhatIsThere() throws Exception {
    File artifact = home.newFile("app.zip");
    Files.write(artifact.toPath(), zipOf("app.xml", APP_XML));
    // The JSON form names the artifact by its file URL and carries the application properties
    // under configuration.
    assertEquals(202, json("PUT", "/applications/shop", "{\"url\":\"" + artifact.toURI() + "\","
        + "\"configuration\":{\"properties\":{\"port\":\"8081\"}}}").statusCode());
    assertEquals(SHOP, call("GET", "/applications/shop").body());
    // A JSON body without url, or with a url naming a file that does not exist, is refused with
    // 400.
    assertEquals(400, json("PUT", "/applications/other", "{}").statusCode());
    assertEquals(400, json("PUT", "/applications/other", "{\"url\":\"file:/missing.zip\"}").statusCode());

    // A zip holding only a text file still registers the application, in state DEPLOYMENT_FAILED;
    // deploying again over it answers with the fixed text checked below and leaves it STARTED.
    multipart("/applications/broken", "{\"properties\":{}}", zipOf("readme.txt", "no flows here"));
    assertTrue(call("GET", "/applications/broken").body().contains("\"state\":\"DEPLOYMENT_FAILED\""));
    assertEquals("{ \"application\":{\"name\":\"broken\"}, \"status\":\"Deployment attempt started\" }",
        multipart("/applications/broken", "{}", zipOf("app.xml", APP_XML)).body());
    assertTrue(call("GET", "/applications/broken").body().contains("\"state\":\"STARTED\""));

    // The answer to this redeploy still describes shop as it was, stopped in domain sales, while
    // the flow list afterwards comes from the new artifact, whose single flow one is started.
    call("PUT", "/applications/shop/stop");
    HttpResponse<String> redeploy = zip("PUT", "/applications/shop", zipOf("app.xml", "<app><flow name=\"one\"/></app>"));
    assertTrue(redeploy.body().contains("\"domain\":\"sales\", \"state\":\"STOPPED\""));
    assertEquals("[{\"name\":\"one\",\"state\":\"STARTED\"}]", call("GET", "/applications/shop/flows").body());
  }

  @Test
  public void stopsAndStartsApplications() throws Exception {
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    // Stop and start are accepted with 202 only from the opposite state; repeating either gives
    // 412, and an unknown application gives 404.
    assertEquals(202, call("PUT", "/applications/shop/stop").statusCode());
    assertTrue(call("GET", "/applications/shop").body().contains("\"state\":\"STOPPED\""));
    assertEquals(412, call("PUT", "/applications/shop/stop").statusCode());
    assertEquals(202, call("PUT", "/applications/shop/start").statusCode());
    assertEquals(SHOP, call("GET", "/applications/shop").body());
    assertEquals(412, call("PUT", "/applications/shop/start").statusCode());
    assertEquals(404, call("PUT", "/applications/unknown/start").statusCode());
  }

  @Test
  public void restartRedeploysTheHeldArtifact() throws Exception {
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    call("PUT", "/applications/shop/stop");
    // Restart takes a configuration body and brings the stopped shop back to the exact SHOP form,
    // using the artifact deployed before since none is sent.
    assertEquals(202, json("PUT", "/applications/shop/restart", "{\"properties\":{\"port\":\"8082\"}}").statusCode());
    assertEquals(SHOP, call("GET", "/applications/shop").body());
    assertEquals(404, json("PUT", "/applications/unknown/restart", "{}").statusCode());
  }

  @Test
  public void stopsAndStartsFlows() throws Exception {
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    // Stopping one flow leaves the other started, and flows are listed in descriptor order.
    assertEquals(202, call("PUT", "/applications/shop/flows/orders/stop").statusCode());
    assertEquals("[{\"name\":\"orders\",\"state\":\"STOPPED\"},{\"name\":\"invoices\",\"state\":\"STARTED\"}]",
        call("GET", "/applications/shop/flows").body());
    assertEquals(202, call("PUT", "/applications/shop/flows/orders/start").statusCode());
    assertEquals(404, call("PUT", "/applications/shop/flows/unknown/stop").statusCode());
    assertEquals(404, call("PUT", "/applications/unknown/flows/orders/stop").statusCode());
    assertEquals(404, call("GET", "/applications/unknown/flows").statusCode());

    // Once the whole application is stopped, starting one of its flows fails with 500.
    call("PUT", "/applications/shop/stop");
    assertEquals(500, call("PUT", "/applications/shop/flows/orders/start").statusCode());
  }

  @Test
  public void reportsFlowStacks() throws Exception {
    zip("PUT", "/applications/shop", zipOf("app.xml", APP_XML));
    // A deployed application with nothing running gives an empty array; only an unknown one gives
    // 404.
    assertEquals("[]", call("GET", "/applications/shop/flowsStack").body());
    assertEquals(404, call("GET", "/applications/unknown/flowsStack").statusCode());
  }

  @Test
  public void deploymentHoldsTheApplicationLock() throws Exception {
    // The upload goes over a raw socket so it can be left half sent: the headers announce the full
    // Content-Length but only 10 bytes follow, which keeps the deployment of shop open.
    byte[] artifact = zipOf("app.xml", APP_XML);
    try (Socket upload = new Socket(InetAddress.getLoopbackAddress(), port)) {
      OutputStream out = upload.getOutputStream();
      out.write(("PUT /applications/shop HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/octet-stream\r\n"
          + "Content-Length: " + artifact.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(artifact, 0, 10);
      out.flush();
      int status = 0;
      // While the upload waits, shop is polled every 100 ms, up to 100 times, until the agent
      // answers 423.
      for (int i = 0; i < 100 && status != 423; i++, Thread.sleep(100)) {
        status = call("GET", "/applications/shop").statusCode();
      }
      assertEquals(423, status);
      // A second deployment of the same name meanwhile fails, and the body names
      // ConcurrentDeploymentException.
      assertTrue(json("PUT", "/applications/shop", "{\"url\":\"file:/app.zip\"}").body()
          .contains("ConcurrentDeploymentException"));

      // Sending the remaining bytes completes the request; the first 12 bytes of the reply are the
      // status line up to its code, HTTP/1.1 202.
      out.write(artifact, 10, artifact.length - 10);
      out.flush();
      assertEquals("HTTP/1.1 202", new String(upload.getInputStream().readNBytes(12), StandardCharsets.US_ASCII));
    }
    assertEquals(SHOP, call("GET", "/applications/shop").body());
  }

  @Test
  public void deploysAndUndeploysDomains() throws Exception {
    // The domain list gives [] when empty and lists domains in deployment order, sales before hr,
    // whichever way each was uploaded.
    assertEquals("[]", call("GET", "/domains").body());
    File artifact = home.newFile("domain.zip");
    Files.write(artifact.toPath(), zipOf("domain.xml", "<domain/>"));
    assertEquals(202, json("PUT", "/domains/sales", "{\"url\":\"" + artifact.toURI() + "\"}").statusCode());
    assertEquals(202, zip("PUT", "/domains/hr", zipOf("domain.xml", "<domain/>")).statusCode());
    assertEquals("[{\"name\":\"sales\"},{\"name\":\"hr\"}]", call("GET", "/domains").body());
    assertEquals("{\"name\":\"sales\"}", call("GET", "/domains/sales").body());
    assertEquals(404, call("GET", "/domains/unknown").statusCode());

    // Restart and delete give 202 for a known domain and 404 for an unknown or already removed
    // one.
    assertEquals(202, call("PUT", "/domains/sales/restart").statusCode());
    assertEquals(404, call("PUT", "/domains/unknown/restart").statusCode());
    assertEquals(202, call("DELETE", "/domains/sales").statusCode());
    assertEquals("[{\"name\":\"hr\"}]", call("GET", "/domains").body());
    assertEquals(404, call("DELETE", "/domains/sales").statusCode());
  }
}
