/*
 * Exposes cluster membership over REST at clusters: GET reads it, POST joins with the posted
 * ClusterMembership, and DELETE leaves, each delegating to the injected ClusteringService. Every
 * request first checks the enabled switch and answers 403 through disabledResponse when the switch
 * is off. Service exceptions are mapped to status codes with a hand-built JSON body holding
 * errorType and errorMessage. The errorType is the exception class rendered through
 * Class.toString, so it reads like class java.lang.IllegalArgumentException.
 */
package com.garletia.agent.external.handlers.clustering;

import com.google.inject.Inject;
import com.garletia.agent.AgentClusteringException;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.domain.cluster.ClusterMembership;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.ClusteringService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("clustering.request.handler")
@Path("clusters")
@Singleton
public class ClusteringRequestHandler extends ConfigurableExternalHandler {

    @Inject
    ClusteringService clusteringService;

    /**
     * Only flips the switch, since this handler has no background work to start or stop.
     */
    public void enable(boolean state) throws AgentEnableOperationException {
        this.enabledSwitch.switchTo(state);
    }

    public boolean isEnabled() {
        return this.enabledSwitch.isEnabled();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterMembership() {
        // Checked before the service is touched, so a disabled handler never calls
        // ClusteringService.
        if (!this.isEnabled()) {
            return disabledResponse();
        }
        try {
            if (clusteringService.isClustered()) {
                ClusterMembership clusterMembership = clusteringService.getClusterMembership();
                return Response.status(Response.Status.OK).entity(clusterMembership).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).entity("{\"errorType\":\"ServerNotClustered\", " +
                        "\"errorMessage\":\"The server is not part of a cluster\" }").build();
            }
        } catch(AgentClusteringException e) {
            // The exception message is placed into the JSON text as it is.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", " +
                    "\"errorMessage\":\"" + e.getMessage() + "\" }").build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addToCluster(ClusterMembership clusterMembership) {
        if (!this.isEnabled()) {
            return disabledResponse();
        }
        try {
            clusteringService.addToCluster(clusterMembership);
            // The 202 reply echoes back the same membership object that was posted.
            return Response.status(Response.Status.ACCEPTED).entity(clusterMembership).build();
        } catch(IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorType\":\"" + e.getClass() + "\", " +
                    "\"errorMessage\":\"" + e.getMessage() + "\" }").build();
        } catch(AgentClusteringException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", " +
                    "\"errorMessage\":\"" + e.getMessage() + "\" }").build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeFromCluster() {
        if (!this.isEnabled()) {
            return disabledResponse();
        }
        try {
            clusteringService.removeFromCluster();
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch(AgentClusteringException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", " +
                    "\"errorMessage\":\"" + e.getMessage() + "\" }").build();
        } catch(UnsupportedOperationException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorType\":\"" + e.getClass() + "\", " +
                    "\"errorMessage\":\"" + e.getMessage() + "\" }").build();
        }
    }

    /**
     * Shared 403 reply for all three endpoints, and its errorType names IllegalAccessException
     * although no such exception is thrown here.
     */
    private Response disabledResponse() {
        return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", " +
                "\"errorMessage\":\"Message handler is disabled\" }").build();
    }
}
