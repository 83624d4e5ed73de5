/*
 * Starts the agent in a fixed order: it loads optional properties, builds a Guice injector from
 * Sisu's indexed beans with the host runtime bound in, and lets AdministrationService configure
 * every component. It then registers the handlers that service returns as Jersey resources on a
 * Grizzly server. The server is created unstarted so it can be adjusted before start, and stop
 * shuts it down and waits.
 */
package com.garletia.agent;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.AdministrationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

import runtime.HostRuntime;

/**
 * The agent, started by the runtime that hosts it: it wires every component, configures them from
 * conf/agent.properties under the runtime's home and serves the external handlers over HTTP.
 */
public class Agent {

  private static final Logger LOGGER = LogManager.getLogger(Agent.class);

  private final HttpServer server;

  public Agent(final HostRuntime runtime) throws Exception {
    Properties properties = new Properties();
    File file = new File(runtime.getHome(), "conf/agent.properties");
    // A missing file is not an error: properties stay empty, so every component takes its
    // annotation defaults and the port falls back to 9999.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
    }
    // BeanScanning.INDEX finds beans through Sisu's index rather than a full classpath scan, and
    // the lambda module makes the given runtime injectable.
    Injector injector = Guice.createInjector(new WireModule(
        new SpaceModule(new URLClassSpace(Agent.class.getClassLoader()), BeanScanning.INDEX),
        binder -> binder.bind(HostRuntime.class).toInstance(runtime)));
    AdministrationService administrationService = injector.getInstance(AdministrationService.class);
    // Configuration runs before any handler is registered or the server starts, so no request
    // reaches a component whose fields are still unset.
    administrationService.configure(properties);

    ResourceConfig resourceConfig = new ResourceConfig().register(MultiPartFeature.class);
    for (ConfigurableExternalHandler handler : administrationService.getExternalHandlers()) {
      resourceConfig.register(handler);
    }
    String port = properties.getProperty("port", "9999");
    // false leaves the server unstarted so the setting below applies before it accepts requests.
    server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), resourceConfig, false);
    // DELETE /tracking carries its request in the body.
    server.getServerConfiguration().setAllowPayloadForUndefinedHttpMethods(true);
    server.start();
    LOGGER.info("Agent listening on port {}", port);
  }

  public void stop() throws Exception {
    // shutdown returns a future, and get blocks until the server has stopped.
    server.shutdown().get();
  }
}
