/*
 * Drives the agent's administration endpoints over HTTP against the runtime that AgentTestSupport
 * starts for each test, checking status codes and exact JSON bodies. The tests cover the restart
 * and shutdown actions, the component list, reading, patching and replacing component
 * configuration, switching handlers on and off, and the ping that answers only while keep-alive is
 * on. Each test starts from the properties AgentTestSupport writes, in which keep-alive is off, as
 * the component listing asserts.
 */
package com.garletia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class AdministrationTest extends AgentTestSupport {

  private static final String KEEP_ALIVE = "/agent/keep.alive.request.handler";

  @Test
  public void restartsAndShutsDownTheRuntime() throws Exception {
    // With the action handler disabled, a shutdown is refused with 403 and the runtime keeps
    // running; the handler is switched back on before the other calls.
    call("PUT", "/agent/action.request.handler/disable");
    assertEquals(403, json("PUT", "/actions", "{\"actionType\":\"SHUTDOWN\"}").statusCode());
    assertTrue(runtime.isStarted());
    call("PUT", "/agent/action.request.handler/enable");
    // A body without actionType is a bad request.
    assertEquals(400, json("PUT", "/actions", "{}").statusCode());
    assertEquals(202, json("PUT", "/actions", "{\"actionType\":\"RESTART\"}").statusCode());
    assertEquals("{\"muleStarted\":true}", call("GET", "/agent").body());

    assertEquals(202, json("PUT", "/actions", "{\"actionType\":\"SHUTDOWN\"}").statusCode());
    // The 202 can come back before the runtime has stopped, so the test polls isStarted up to 50
    // times at 100 ms, about five seconds.
    for (int i = 0; i < 50 && runtime.isStarted(); i++) {
      Thread.sleep(100);
    }
    assertEquals("{\"muleStarted\":false}", call("GET", "/agent").body());
    // Once the runtime is shut down, a restart is answered with 500 and the body names
    // RuntimeRestartException.
    HttpResponse<String> refused = json("PUT", "/actions", "{\"actionType\":\"RESTART\"}");
    assertEquals(500, refused.statusCode());
    assertTrue(refused.body().contains("RuntimeRestartException"));
  }

  @Test
  public void listsComponentsInOrder() throws Exception {
    String body = call("GET", "/agent/components").body();
    // Splitting on the name key gives one more piece than there are keys, so 17 pieces mean 16
    // components.
    assertEquals(16, body.split("\"name\"").length - 1);
    assertTrue(body.contains("{\"name\":\"keep.alive.request.handler\",\"enabled\":false}"));
    // Every request handler must be listed before administration.service, and tracking.service
    // must be last.
    assertTrue(body.lastIndexOf("request.handler") < body.indexOf("administration.service"));
    assertTrue(body.endsWith("{\"name\":\"tracking.service\",\"enabled\":true}]"));
  }

  @Test
  public void readsConfiguration() throws Exception {
    assertTrue(call("GET", "/agent/configuration").body().contains("\"keep.alive.request.handler\":{\"enabled\":false,"
        + "\"startBuffer\":30000,\"frequency\":1000,\"frequencyTimeUnit\":\"MILLISECONDS\"}"));
    assertEquals("{\"enabled\":true}", call("GET", "/agent/application.service").body());
    assertEquals(404, call("GET", "/agent/unknown").statusCode());
  }

  @Test
  public void changesAndReplacesConfiguration() throws Exception {
    json("PATCH", KEEP_ALIVE, "{\"frequency\":2500}");
    assertTrue(call("GET", KEEP_ALIVE).body().contains("\"frequency\":2500,"));
    // A value of the wrong type and a rejected startBuffer give 400, while an unknown field gives
    // 404.
    assertEquals(400, json("PATCH", KEEP_ALIVE, "{\"frequency\":\"often\"}").statusCode());
    assertEquals(400, json("PATCH", KEEP_ALIVE, "{\"startBuffer\":5}").statusCode());
    assertEquals(404, json("PATCH", KEEP_ALIVE, "{\"unknown\":5}").statusCode());

    // PUT replaces instead of merging: fields it leaves out come back at 30000 and 1000, not at
    // the 2500 patched above, and only the unit is taken from the body.
    HttpResponse<String> replaced = json("PUT", KEEP_ALIVE, "{\"frequencyTimeUnit\":\"SECONDS\"}");
    assertEquals("{\"enabled\":false,\"startBuffer\":30000,\"frequency\":1000,\"frequencyTimeUnit\":\"SECONDS\"}",
        replaced.body());
  }

  @Test
  public void switchesHandlersButNotServices() throws Exception {
    assertEquals(200, call("PUT", "/agent/applications.request.handler/disable").statusCode());
    assertEquals(403, call("GET", "/applications").statusCode());
    assertEquals(200, call("PUT", "/agent/applications.request.handler/enable").statusCode());
    assertEquals(204, call("GET", "/applications").statusCode());

    // Services are not switched like handlers: the disable action on domain.service gives 500 and
    // a PATCH of enabled gives 403, while an unknown component gives 404.
    assertEquals(500, call("PUT", "/agent/domain.service/disable").statusCode());
    assertEquals(403, json("PATCH", "/agent/domain.service", "{\"enabled\":false}").statusCode());
    assertEquals(404, call("PUT", "/agent/unknown/enable").statusCode());
  }

  @Test
  public void pingAnswersOnlyWhileKeepAliveIsOn() throws Exception {
    // Ping is refused with 403 while keep-alive is off; the frequency is set to one hour before
    // enabling, so the task keep-alive schedules at that rate does not come due during the test.
    assertEquals(403, call("GET", "/agent/ping").statusCode());
    json("PATCH", KEEP_ALIVE, "{\"frequency\":1,\"frequencyTimeUnit\":\"HOURS\"}");
    assertEquals(200, call("PUT", KEEP_ALIVE + "/enable").statusCode());
    assertEquals(200, call("GET", "/agent/ping").statusCode());
    call("PUT", KEEP_ALIVE + "/disable");
    assertEquals(403, call("GET", "/agent/ping").statusCode());
  }
}
