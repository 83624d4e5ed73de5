/*
 * Exposes domain deployment over REST under the "domains" path, passing each request to the
 * injected DomainService: list, look up, deploy from a URL or from uploaded bytes, undeploy and
 * restart. Every endpoint first checks the inherited enable switch and returns 403 with a JSON
 * error body when it is off, so one switch gates the whole resource. Deploy, undeploy and restart
 * answer 202 once the service call returns, and a ConcurrentDeploymentException from the service
 * becomes a 500. Error bodies are built by string concatenation, not by a serializer.
 */
package com.garletia.agent.external.handlers.deployment;

import com.google.inject.Inject;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.domain.deployment.Domain;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.exception.ConcurrentDeploymentException;
import com.garletia.agent.services.DomainService;

import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.io.IOUtils;

/**
 * Marked singleton, so one instance and one switch state serve all requests; the injector fills
 * domainService after construction.
 */
@Named("domains.request.handler")
@Path("domains")
@Singleton
public class DomainsRequestHandler extends ConfigurableExternalHandler {

    /**
     * Package-private field set by Guice; every endpoint reads it, so it must be injected before
     * any request is served.
     */
    @Inject
    DomainService domainService;

    @Override
    public void enable(boolean state) throws AgentEnableOperationException {
        // Flipping the switch affects every endpoint at once, because each one reads isEnabled on
        // every request rather than caching it.
        enabledSwitch.switchTo(state);
    }

    @Override
    public boolean isEnabled() {
        return enabledSwitch.isEnabled();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response listDomains() throws WebApplicationException {
        if (this.isEnabled()) {
            // The listing is returned as the entity and left to the runtime's JSON provider to
            // serialize.
            return Response.status(Response.Status.OK).entity(domainService.listDomains()).build();
        } else {
            // Concatenating a Class gives its toString, so errorType reads "class
            // java.lang.IllegalAccessException", not the bare class name.
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{domain}")
    public Response getDomain(@PathParam("domain") String domainName) throws WebApplicationException {
        if (this.isEnabled()) {
            // Existence is tested by building a Domain from the name alone and calling contains on
            // a fresh listing, so it relies on Domain equality matching by name; a hit then costs
            // a second service call to fetch the domain itself.
            if (domainService.listDomains().contains(new Domain(domainName))){
                return Response.status(Response.Status.OK).entity(domainService.getDomain(domainName)).build();
            }

            // Reached only when the name is absent from the listing; errorType becomes "class
            // java.util.NoSuchElementException".
            return Response.status(Response.Status.NOT_FOUND)
                           .entity("{\"errorType\":\"" + NoSuchElementException.class +
                                           "\", \"errorMessage\":\"No such domain\" }")
                           .build();
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    @PUT
    @Path("{domain}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deploy(@PathParam("domain") String domainName, DeploymentRequest deploymentRequest) throws
            WebApplicationException {
        if (this.isEnabled()) {
            try {
                // Only the url field of the JSON body is handed on; the domain name comes from the
                // path.
                domainService.deploy(domainName, deploymentRequest.url);
                // 202 with the status text "Deployment attempt started" reports that the service
                // accepted the call, not that the deployment has finished.
                return Response.status(Response.Status.ACCEPTED)
                               .entity("{ \"domain\":\"" + domainName + "\", \"status\":\"Deployment attempt started\" }")
                               .build();
            } catch (ConcurrentDeploymentException cde) {
                // The exception's class and message are placed into the body unescaped, so the
                // message text shapes the JSON the client receives.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                               .entity("{\"errorType\":\"" + cde.getClass() + "\", \"errorMessage\":\"" + cde.getMessage() +
                                               "\" }")
                               .build();
            }
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    /**
     * Shares verb and path with deploy; JAX-RS picks between the two by request Content-Type, so
     * octet-stream bodies land here and JSON bodies go to deploy.
     */
    @PUT
    @Path("{domain}")
    @Consumes({MediaType.APPLICATION_OCTET_STREAM})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deployZip(@PathParam("domain") String domainName, InputStream uploadedInputStream) throws
            WebApplicationException, IOException {
        if (this.isEnabled()) {
            try {
                // The whole upload is read into a byte array before the service is called, so
                // memory use grows with archive size; an IOException while reading escapes the
                // method instead of becoming a JSON error.
                domainService.deploy(domainName, IOUtils.toByteArray(uploadedInputStream));
                return Response.status(Response.Status.ACCEPTED)
                        .entity("{ \"domain\":\"" + domainName + "\", \"status\":\"Deployment attempt started\" }")
                        .build();
            } catch (ConcurrentDeploymentException cde) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"errorType\":\"" + cde.getClass() + "\", \"errorMessage\":\"" + cde.getMessage() +
                                "\" }")
                        .build();
            }
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    @DELETE
    @Path("{domain}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response undeploy(@PathParam("domain") String domainName) throws WebApplicationException {
        if (this.isEnabled()) {
            try {
                // Looking the domain up first lets a missing name return 404 before any undeploy
                // is attempted, and keeps the Domain to return after it is gone.
                Domain domain = domainService.getDomain(domainName);
                if (domain == null) {
                    return Response.status(Response.Status.NOT_FOUND)
                                   .entity("{\"errorType\":\"" + NoSuchElementException.class +
                                                   "\", \"errorMessage\":\"No such domain\" }")
                                   .build();
                }
                domainService.undeploy(domainName);
                // The body is the Domain as fetched before undeploying, since the service call's
                // result is not used.
                return Response.status(Response.Status.ACCEPTED).entity(domain).build();
            } catch (ConcurrentDeploymentException cde) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                               .entity("{\"errorType\":\"" + cde.getClass() + "\", \"errorMessage\":\"" + cde.getMessage() +
                                               "\" }")
                               .build();
            } catch (IllegalArgumentException iae) {
                return Response.status(Response.Status.NOT_FOUND)
                               .entity("{\"errorType\":\"" + iae.getClass() + "\", \"errorMessage\":\"" + iae.getMessage() +
                                               "\" }")
                               .build();
            }
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    @PUT
    @Path("{domain}/restart")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response redeploy(@PathParam("domain") String domainName) throws WebApplicationException {
        if (this.isEnabled()) {
            try {
                // Same guard as undeploy: a null lookup yields 404 and redeploy is never called
                // for an unknown name.
                Domain domain = domainService.getDomain(domainName);
                if (domain == null) {
                    return Response.status(Response.Status.NOT_FOUND)
                                   .entity("{\"errorType\":\"" + NoSuchElementException.class +
                                                   "\", \"errorMessage\":\"No such domain\" }")
                                   .build();
                }
                // Restart is reached through PUT on "{domain}/restart", a separate path from plain
                // deploy, so the two never compete for the same request.
                domainService.redeploy(domainName);
                return Response.status(Response.Status.ACCEPTED).entity(domain).build();
            } catch (ConcurrentDeploymentException cde) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                               .entity("{\"errorType\":\"" + cde.getClass() + "\", \"errorMessage\":\"" + cde.getMessage() +
                                               "\" }")
                               .build();
            } catch (IllegalArgumentException iae) {
                // IllegalArgumentException from the lookup or the redeploy maps to 404, matching
                // undeploy's handling.
                return Response.status(Response.Status.NOT_FOUND)
                               .entity("{\"errorType\":\"" + iae.getClass() + "\", \"errorMessage\":\"" + iae.getMessage() +
                                               "\" }")
                               .build();
            }
        } else {
            return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class +
                    "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

}
