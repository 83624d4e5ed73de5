/*
 * REST resource rooted at the applications path that lists, inspects, deploys, redeploys,
 * undeploys, starts and stops applications and their flows by delegating each request to the
 * injected ApplicationService. Each HTTP method first reads the enabled switch inherited from
 * ConfigurableExternalHandler and answers 403 with a JSON error body while it is off, without
 * touching the service. Exceptions from the service are caught per endpoint and turned into status
 * codes plus a hand-built JSON body holding the exception class and message. The three deploy
 * variants differ only in content type and all funnel into handleZipDeployment, which chooses
 * between a fresh deploy and a redeploy from the application's current state. Mutating operations
 * answer 202 because they only start the work; the state they report is the one read before the
 * call.
 */
package com.garletia.agent.external.handlers.deployment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.garletia.agent.domain.deployment.Application;
import com.garletia.agent.domain.deployment.ArtifactState;
import com.garletia.agent.domain.flows.Flow;
import com.garletia.agent.exception.AgentApplicationConfigurationException;
import com.garletia.agent.exception.AgentDeploymentException;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.ConcurrentDeploymentException;
import com.garletia.agent.exception.NoSuchApplicationException;
import com.garletia.agent.exception.RuntimeAgentDeploymentException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.ApplicationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * As a singleton, one instance, and with it the Gson field and the injected service, serves every
 * request concurrently; each method's sub-path is resolved under applications.
 */
@Named(value = "applications.request.handler")
@Path("applications")
@Singleton
public class ApplicationsRequestHandler extends ConfigurableExternalHandler {

  private static final Logger LOGGER = LogManager.getLogger(ApplicationsRequestHandler.class);
  /**
   * Each template takes the application name first and the root-cause message of the caught
   * exception second, matching the argument order of the LOGGER calls below.
   */
  private static final String ERROR_DEPLOYING = "Error performing the deployment of {}. Cause: {}";
  private static final String ERROR_REDEPLOYING = "Error performing the redeployment of {}. Cause: {}";
  private static final String ERROR_UNDEPLOYING = "Error performing the undeployment of {}. Cause: {}";
  private static final String ERROR_STOP_APPLICATION = "Error performing the stop of {}. Cause: {}";
  private static final String ERROR_START_APPLICATION = "Error performing the start of {}. Cause: {}";
  /**
   * The flow templates take three arguments, flow name before application name, and stopFlow and
   * startFlow pass them in that order.
   */
  private static final String ERROR_STOP_FLOW = "Error performing the stop of the flow {} on"
      + " the application {}. Cause: {}";
  private static final String ERROR_START_FLOW = "Error performing the start of the flow {} on"
      + " the application {}. Cause: {}";
  private static final String ERROR_GET_FLOW_STACKS = "Error retrieving flow stack of the application {}. Cause: {}";
  /**
   * Response.Status has no constant for 423, so the raw code is kept here and passed to
   * Response.status(int) in getApplication.
   */
  static final int HTTP_STATUS_LOCKED = 423;

  /**
   * Used only by parseApplicationConfiguration to turn the multipart configuration part into a
   * map.
   */
  private Gson gson = new Gson();

  /**
   * Injected by Guice; every endpoint reads or changes application state only through this
   * service.
   */
  @Inject
  protected ApplicationService applicationService;

  @Override
  public void enable(boolean state) throws AgentEnableOperationException {
    // The switch lives in the superclass; turning it off makes every endpoint here return 403 on
    // its next call, since the check runs at the start of each request rather than once.
    this.enabledSwitch.switchTo(state);
  }

  @Override
  public boolean isEnabled() {
    // Read at the top of each endpoint and also by the multipart deployZip before it parses its
    // configuration.
    return this.enabledSwitch.isEnabled();
  }

  @GET
  @Produces("application/json")
  public Response listApplications() throws WebApplicationException {
    if (this.isEnabled()) {
      // The service gives null when nothing is deployed, answered with 204.
      List<Application> applications = this.applicationService.listApplications();
      return applications == null ? Response.noContent().build() : Response.ok(applications).build();
    } else {
      // Concatenating a Class yields its toString form, so errorType reads as "class
      // java.lang.IllegalAccessException" in this and every similar body.
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    }
  }

  @GET
  @Path("{application}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getApplication(@PathParam("application") String appName) {
    // Uses the synchronized lookup, unlike the other endpoints, so a read can be refused while a
    // deployment operation holds the application.
    if (this.isEnabled()) {
      Application application;
      try {
        application = this.applicationService.getApplicationSynchronized(appName);
      } catch (ConcurrentDeploymentException e) {
        // A concurrent operation is reported as 423 Locked with a retry hint, rather than as the
        // 500 that stop and start give for the same exception.
        return Response.status(HTTP_STATUS_LOCKED)
            .entity("{\"errorType\":\"" + ConcurrentDeploymentException.class
                + "\", \"errorMessage\":\"There is another deployment operation in progress. Retry later\" }")
            .build();
      }
      // A null lookup is the not-found case, reported as 404 with NoSuchElementException as the
      // error type.
      if (application == null) {
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + NoSuchElementException.class + "\", \"errorMessage\":\""
                + "No such application\" }")
            .build();
      } else {
        return Response.ok(application).build();
      }
    } else {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    }
  }

  @PUT
  @Path("{application}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response deploy(@PathParam("application") String appName, DeploymentRequest deploymentRequest) {
    // No stream is passed, so handleZipDeployment takes its URL branch with the URL and
    // configuration carried by the JSON body.
    return handleZipDeployment(appName, null, deploymentRequest.getUrl(), deploymentRequest.getConfiguration());
  }

  @PUT
  @Path("{application}")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.APPLICATION_JSON)
  public Response deployZip(@PathParam("application") String appName, InputStream uploadedInputStream)
      throws IOException {
    // The raw request body is the artifact itself; no configuration can travel with it, so null is
    // passed.
    return handleZipDeployment(appName, uploadedInputStream, null, null);
  }

  @PUT
  @Path("{application}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response deployZip(@PathParam("application") String appName,
      @FormDataParam("configuration") String configuration,
      @FormDataParam("file") InputStream uploadedInputStream,
      @FormDataParam("file") FormDataContentDisposition fileDetail)
      throws IOException {
    // The "configuration" form part is parsed as JSON before handleZipDeployment runs, and only
    // while the handler is enabled, so a disabled handler still answers 403.
    return handleZipDeployment(appName, uploadedInputStream, null,
        this.isEnabled() ? parseApplicationConfiguration(configuration) : null);
  }

  @DELETE
  @Path("{application}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response undeploy(@PathParam("application") String appName) {
    // The application is fetched before undeploy so the response can report the domain and state
    // it had when the undeployment started.
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        Application application = this.applicationService.getApplication(appName);
        // Returning 202 only means the attempt began; the reported state is the pre-undeploy
        // value, not the outcome.
        this.applicationService.undeploy(appName);
        return Response.status(Response.Status.ACCEPTED)
            .entity("{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                + "\", \"state\":\"" + application.getState() + "\"}, \"status\":\"Undeployment attempt started\" }")
            .build();
      } catch (AgentDeploymentException e) {
        // Deployment failures map to 500, logged at error level with only the root-cause message;
        // the full stack trace goes to debug.
        LOGGER.error(ERROR_UNDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalArgumentException e) {
        // The service signals an unknown application with IllegalArgumentException, answered as
        // 404 and logged only at info.
        LOGGER.info(ERROR_UNDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalAccessException e) {
        // An IllegalAccessException from the service shares the 403 status of a disabled handler
        // but carries the service's own message.
        LOGGER.error(ERROR_UNDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.FORBIDDEN)
            .entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"  "
                + e.getMessage() + "\"}")
            .build();
      }
    }
  }

  @PUT
  @Path("{application}/stop")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response stop(@PathParam("application") String appName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        Application application = this.applicationService.getApplication(appName);
        // An application already in STOPPED gets 412 with the application itself as the body, and
        // stop is never called; any other state, for example STARTED, goes on to stop.
        if (application != null && application.getState() == ArtifactState.STOPPED) {
          return Response.status(Response.Status.PRECONDITION_FAILED).entity(application).build();
        } else {
          this.applicationService.stop(appName);
          // The state in the body is the one read before stop ran, so a STARTED application is
          // reported as STARTED here.
          return Response.status(Response.Status.ACCEPTED)
              .entity("{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                  + "\", \"state\":\"" + application.getState() + "\"}, \"status\":\"Stop attempt started\" }")
              .build();
        }
      } catch (ConcurrentDeploymentException e) {
        // Here a concurrent deployment is answered with 500, not the 423 used by getApplication.
        LOGGER.error(ERROR_STOP_APPLICATION, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalArgumentException e) {
        // An unknown application reaches the service as IllegalArgumentException and is answered
        // 404.
        LOGGER.info(ERROR_STOP_APPLICATION, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalStateException e) {
        // An IllegalStateException from stop is read as the application already being stopped; it
        // is looked up again and 202 is returned without a state field.
        LOGGER.debug(e);
        Application application = this.applicationService.getApplication(appName);
        return Response.status(Response.Status.ACCEPTED)
            .entity(
                "{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                    + "\"}, \"status\":\"Application is already stopped\" }")
            .build();
      }
    }
  }

  @PUT
  @Path("{application}/start")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response start(@PathParam("application") String appName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        Application application = this.applicationService.getApplication(appName);

        // Mirrors stop: an application already STARTED gets 412 with itself as the body, otherwise
        // start is requested.
        if (application != null && application.getState() == ArtifactState.STARTED) {
          return Response.status(Response.Status.PRECONDITION_FAILED).entity(application).build();
        } else {
          this.applicationService.start(appName);
          // As in stop, the reported state is the one before start ran, for example STOPPED.
          return Response.status(Response.Status.ACCEPTED)
              .entity("{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                  + "\", \"state\":\"" + application.getState() + "\"}, \"status\":\"Start attempt started\" }")
              .build();
        }

      } catch (ConcurrentDeploymentException e) {
        // Concurrent deployment maps to 500, logged at error.
        LOGGER.error(ERROR_START_APPLICATION, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalArgumentException e) {
        LOGGER.info(ERROR_START_APPLICATION, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalStateException e) {
        // An IllegalStateException from start is read as the application already being started,
        // answered 202 after a fresh lookup.
        LOGGER.debug(e);
        Application application = this.applicationService.getApplication(appName);
        return Response.status(Response.Status.ACCEPTED)
            .entity(
                "{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                    + "\"}, \"status\":\"Application is already started\" }")
            .build();
      }
    }
  }

  @PUT
  @Path("{application}/restart")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response redeploy(@PathParam("application") String appName,
      Map<String, Map> configuration) {
    // Served on the restart sub-path; the JSON body is bound directly to the configuration map
    // handed to the service's redeploy.
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        // Looked up before redeploy so the body reports the domain and state from before the
        // redeployment began.
        Application application = this.applicationService.getApplication(appName);
        this.applicationService.redeploy(appName, configuration);
        return Response.status(Response.Status.ACCEPTED)
            .entity("{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                + "\", \"state\":\"" + application.getState() + "\"}, \"status\":\"Redeployment attempt started\" }")
            .build();
      } catch (AgentDeploymentException e) {
        // Checked deployment failures map to 500 at error level.
        LOGGER.error(ERROR_REDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalArgumentException e) {
        // IllegalArgumentException is treated as an unknown application and answered 404.
        LOGGER.info(ERROR_REDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (RuntimeAgentDeploymentException e) {
        // The runtime deployment exception gets the same 500 and error logging as the checked
        // AgentDeploymentException.
        LOGGER.error(ERROR_REDEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  @GET
  @Path("{application}/flows")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getFlows(@PathParam("application") String appName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        // The list from the service is serialized as is with 200.
        List<Flow> flows = this.applicationService.getFlows(appName);
        return Response.status(Response.Status.OK).entity(flows).build();
      } catch (IllegalArgumentException e) {
        // IllegalArgumentException is the only failure mapped here, answered 404 and logged at
        // info.
        LOGGER.info("Couldn't retrieve the flows of the app {}. Cause: {}", appName,
            ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  @PUT
  @Path("{application}/flows/{flow}/stop")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response stopFlow(@PathParam("application") String appName, @PathParam("flow") String flowName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        // A successful request gets 202 with no body, since stopping the flow is only requested.
        this.applicationService.stopFlow(appName, flowName);
        return Response.status(Response.Status.ACCEPTED).build();
      } catch (IllegalArgumentException e) {
        LOGGER.info(ERROR_STOP_FLOW, flowName, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (AgentApplicationConfigurationException e) {
        // A configuration failure while stopping the flow maps to 500, logged at error level.
        LOGGER.error(ERROR_STOP_FLOW, flowName, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  @PUT
  @Path("{application}/flows/{flow}/start")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response startFlow(@PathParam("application") String appName, @PathParam("flow") String flowName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        // Same mapping as stopFlow, with 202 and an empty body on success.
        this.applicationService.startFlow(appName, flowName);
        return Response.status(Response.Status.ACCEPTED).build();
      } catch (IllegalArgumentException e) {
        LOGGER.info(ERROR_START_FLOW, flowName, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (AgentApplicationConfigurationException e) {
        // Unlike stopFlow, a configuration failure here is logged at warn, though the response is
        // still 500.
        LOGGER.warn(ERROR_START_FLOW, flowName, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  @GET
  @Path("{application}/flowsStack")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCurrentlyActiveFlowStacks(@PathParam("application") String applicationName) {
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        // Whatever the service returns for the application's active flow stacks is serialized with
        // 200.
        return Response.status(Response.Status.OK)
            .entity(this.applicationService.getCurrentlyActiveFlowStacks(applicationName)).build();
      } catch (NoSuchApplicationException e) {
        // A NoSuchApplicationException, not IllegalArgumentException as elsewhere, marks the
        // unknown application and becomes 404.
        LOGGER.info(ERROR_GET_FLOW_STACKS, applicationName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.NOT_FOUND)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  private Response handleZipDeployment(String appName, InputStream uploadedInputStream, String url,
      Map<String, Map> configuration) {
    // The enabled check lives here, so every deploy variant gets the 403 from this one place.
    if (!this.isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN)
          .entity("{\"errorType\":\"" + IllegalAccessException.class
              + "\", \"errorMessage\":\"Message handler is disabled\" }")
          .build();
    } else {
      try {
        Application application = this.applicationService.getApplication(appName);
        // A missing, DESTROYED or DEPLOYMENT_FAILED application gets a fresh deploy; any other
        // state, for example STARTED or STOPPED, becomes a redeploy.
        if (application == null || application.getState() == ArtifactState.DESTROYED
            || application.getState() == ArtifactState.DEPLOYMENT_FAILED) {
          // A non-null stream always wins over the URL; only the JSON deploy endpoint passes a
          // null stream and a URL.
          if (uploadedInputStream != null) {
            this.applicationService.deploy(appName, uploadedInputStream, configuration);
          } else {
            this.applicationService.deploy(appName, url, configuration);
          }
          // The fresh-deploy body names only the application, since there is no prior domain or
          // state worth reporting.
          return Response.status(Response.Status.ACCEPTED)
              .entity(
                  "{ \"application\":{\"name\":\"" + appName
                      + "\"}, \"status\":\"Deployment attempt started\" }")
              .build();
        } else {
          if (uploadedInputStream != null) {
            // Same stream-over-URL choice as the fresh deploy, but routed to redeploy so the
            // existing application is replaced.
            this.applicationService.redeploy(appName, uploadedInputStream, configuration);
          } else {
            this.applicationService.redeploy(appName, url, configuration);
          }
          // Reports the domain and state read before the redeploy started, with the same status
          // text as a fresh deploy.
          return Response.status(Response.Status.ACCEPTED)
              .entity(
                  "{ \"application\":{\"name\":\"" + appName + "\", \"domain\":\"" + application.getDomain()
                      + "\", \"state\":\"" + application.getState()
                      + "\"}, \"status\":\"Deployment attempt started\" }")
              .build();
        }
      } catch (AgentDeploymentException e) {
        // Any deployment failure from deploy or redeploy maps to 500 at error level.
        LOGGER.error(ERROR_DEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      } catch (IllegalArgumentException e) {
        // In the deploy path IllegalArgumentException becomes 400, not the 404 other endpoints
        // use, since here it marks bad input rather than a missing application.
        LOGGER.info(ERROR_DEPLOYING, appName, ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
        return Response.status(Response.Status.BAD_REQUEST)
            .entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
      }
    }
  }

  private Map<String, Map> parseApplicationConfiguration(String configuration) {
    // Starts as an empty map, so a multipart deploy without a configuration part passes an empty
    // map, while the octet-stream deploy passes null.
    Map<String, Map> configurationMap = new HashMap<>();
    if (configuration != null) {
      try {
        // Gson parses into a raw Map: a value such as {"db":{"port":5432}} becomes nested maps,
        // and numbers come back as Double, so port reads as 5432.0.
        configurationMap = gson.fromJson(configuration, Map.class);
      } catch (JsonSyntaxException e) {
        LOGGER.error("Configuration doesn't have a valid JSON format: {}", configuration);
        // This runs while deployZip evaluates its arguments, outside the try block in
        // handleZipDeployment, so the 400 is carried by the exception itself.
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
            .entity("{\"errorType\":\"" + IllegalArgumentException.class
                + "\", \"errorMessage\":\"Deployment Configuration doesn't have a valid JSON format.\" }")
            .build());
      }
    }
    // Returns the parsed map, or the empty map when no configuration part was sent.
    return configurationMap;
  }
}
