/*
 * Serves the agent's administration resource under "agent". It reports whether Mule is started,
 * lists component status, and reads, patches, replaces, enables or disables one named component's
 * configuration through AdministrationService. Every endpoint except getAgentInfo first reads the
 * inherited enabledSwitch and answers 403 with a JSON error while it is off. Configuration bodies
 * arrive as a raw Map, and their values are turned into strings before the service sees them.
 * Service exceptions become status codes: NoSuchElementException gives 404, and
 * AgentEnableOperationException gives 403 on configuration writes but 500 on enable or disable.
 */
package com.garletia.agent.external.handlers.administration;

import com.google.inject.Inject;
import com.garletia.agent.domain.administration.AgentInfo;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.external.handlers.PATCH;
import com.garletia.agent.services.AdministrationService;

import java.lang.instrument.IllegalClassFormatException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("agent") @Singleton @Named("components.configure.request.handler")
public class ComponentRequestHandler extends ConfigurableExternalHandler {

  /**
   * Protected rather than private, so subclasses can reach the same service.
   */
  @Inject
  protected AdministrationService administrationService;

  @Override
  public void enable(final boolean state) throws AgentEnableOperationException {
    enabledSwitch.switchTo(state);
  }

  @Override
  public boolean isEnabled() {
    return this.enabledSwitch.isEnabled();
  }

  @GET @Produces({MediaType.APPLICATION_JSON})
  public Response getAgentInfo() {
    // No enabled check here, so Mule's started state stays readable while the handler is disabled.
    AgentInfo agentInfo = new AgentInfo();
    agentInfo.setMuleStarted(administrationService.isMuleStarted());
    return Response.ok().entity(agentInfo).build();
  }

  @GET @Path("/components") @Produces({MediaType.APPLICATION_JSON})
  public Response getComponents() {
    if (isEnabled()) {
      // Builds one flat list in a fixed order: external handler status, then internal handler
      // status, then service status.
      final List<Component> components = new LinkedList<>();
      components.addAll(administrationService.getExternalHandlerStatus());
      components.addAll(administrationService.getInternalHandlerStatus());
      components.addAll(administrationService.getServiceStatus());
      return Response.ok().entity(components).build();
    } else {
      // No exception is thrown here. The errorType text is built by adding a Class to a string,
      // which gives "class java.lang.IllegalAccessException".
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
  }

  @GET @Path("/configuration") @Produces({MediaType.APPLICATION_JSON})
  public Response getConfiguration() {
    if (isEnabled()) {
      return Response.ok().entity(administrationService.getConfiguration()).build();
    } else {
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
  }

  /**
   * JAX-RS ranks paths with more literal characters first, so "/components" and "/configuration"
   * reach their own methods and do not reach this template.
   */
  @GET @Path("/{component}") @Produces({MediaType.APPLICATION_JSON})
  public Response getComponentConfiguration(@PathParam("component") final String component) {
    if (isEnabled()) {
      try {
        return Response.ok().entity(administrationService.getConfiguration(component)).build();
      } catch (NoSuchElementException e) {
        // An unknown component name, signalled by the service with NoSuchElementException, becomes
        // a 404 that carries the exception's message.
        return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    } else {
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
  }

  @PATCH @Path("/{component}") @Consumes({MediaType.APPLICATION_JSON}) @Produces({MediaType.APPLICATION_JSON})
  public Response changeComponentConfiguration(@PathParam("component") final String component, final Map rootNode) {
    if (isEnabled()) {
      final Map<String, String> convertedProperties = new HashMap<>();
      try {
        // Any null value aborts the whole request before the service is called, so nothing is
        // applied in part. For example, {"port":8080,"host":null} answers 400 "host has no value",
        // while {"port":8080} passes "8080" on. When several values are null, HashMap iteration
        // order decides which name is reported.
        for (Object o : rootNode.keySet()) {
          String fieldName = (String) o;
          if (rootNode.get(o) == null) {
            // IllegalClassFormatException only carries the message to the 400 branch below.
            throw new IllegalClassFormatException(fieldName + " has no value");
          }
          convertedProperties.put(fieldName, rootNode.get(o).toString());
        }
        administrationService.changeConfiguration(component, convertedProperties);
      } catch (NoSuchElementException e) {
        return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalClassFormatException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (AgentEnableOperationException e) {
        return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
      // The body is the component's configuration as read back from the service after the change,
      // not the request's own map.
      return Response.status(Response.Status.OK).entity(administrationService.getConfiguration(component)).build();
    } else {
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
  }

  @PUT @Path("/{component}") @Consumes({MediaType.APPLICATION_JSON}) @Produces({MediaType.APPLICATION_JSON})
  public Response replaceComponentConfiguration(@PathParam("component") final String component, final Map rootNode) {
    if (isEnabled()) {
      final Map<String, String> convertedProperties = new HashMap<>();
      try {
        // Same conversion and null rule as the PATCH handler. Only the service call differs, which
        // is replaceConfiguration instead of changeConfiguration.
        for (Object o : rootNode.keySet()) {
          String fieldName = (String) o;
          if (rootNode.get(o) == null) {
            throw new IllegalClassFormatException(fieldName + " has no value");
          }
          convertedProperties.put(fieldName, rootNode.get(o).toString());
        }
        administrationService.replaceConfiguration(component, convertedProperties);
      } catch (NoSuchElementException e) {
        return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalClassFormatException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (AgentEnableOperationException e) {
        return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
      // As with PATCH, the reply shows the configuration as the service reports it after the
      // replace.
      return Response.status(Response.Status.OK).entity(administrationService.getConfiguration(component)).build();
    } else {
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
  }

  @PUT @Path("/{component}/enable") @Produces({MediaType.APPLICATION_JSON})
  public Response enableComponent(@PathParam("component") final String component) {
    try {
      // The enabled check sits inside the try, but the disabled branch returns directly, so only
      // switchComponent's exceptions reach the catches.
      if (isEnabled()) {
        administrationService.switchComponent(component, true);
      } else {
        return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
      }
    } catch (AgentEnableOperationException e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
    } catch (NoSuchElementException e) {
      return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
    }
    // The reply is built locally from the path name and the requested state rather than read back
    // from the service.
    return Response.status(Response.Status.OK).entity(new Component(component, true)).build();
  }

  @PUT @Path("/{component}/disable") @Produces({MediaType.APPLICATION_JSON})
  public Response disableComponent(@PathParam("component") final String component) {
    try {
      if (isEnabled()) {
        // The mirror of enableComponent: same checks and status mapping, with false passed to
        // switchComponent.
        administrationService.switchComponent(component, false);
      } else {
        return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
      }
    } catch (AgentEnableOperationException e) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
    } catch (NoSuchElementException e) {
      return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
    }
    // Echoes the requested disabled state for the named component. The service is not queried
    // again.
    return Response.status(Response.Status.OK).entity(new Component(component, false)).build();
  }

}
