/*
 * Serves readiness checks over HTTP as plain-text GET endpoints under healthcheck, one per
 * application and one per API within an application. Each endpoint asks an optional injected
 * health-check service and maps its answer to a status: 200 when ready, 409 when not, 501 when no
 * service was bound.
 */
package com.garletia.agent.external.handlers.healthcheck;

import com.google.inject.Inject;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.HealthCheckService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.sisu.Nullable;

/**
 * Request handler exposing readiness checks for deployed applications and their APIs.
 */
@Named("healthcheck.request.handler")
@Path("healthcheck")
@Singleton
public class HealthCheckRequestHandler extends ConfigurableExternalHandler {

    /**
     * Nullable injection lets the handler start without a bound service, so each endpoint checks
     * for null before use.
     */
    @Nullable
    @Inject
    private HealthCheckService healthCheckService;

    @Override
    public void enable(boolean enable) throws AgentEnableOperationException {
        this.enabledSwitch.switchTo(enable);
    }

    @Override
    public boolean isEnabled() {
        return enabledSwitch.isEnabled();
    }

    @GET
    @Path("applications/{applicationName}/ready")
    @Produces(MediaType.TEXT_PLAIN)
    public Response readiness(@PathParam("applicationName") final String applicationName) {
        // Without a service, readiness cannot be judged, so 501 is returned rather than a
        // misleading 409.
        if (healthCheckService == null) {
            return Response.status(Response.Status.NOT_IMPLEMENTED).build();
        } else {
            if (healthCheckService.isReady(applicationName)) {
                return Response.ok().build();
            } else {
                // 409 means the service answered "not ready", which a caller can tell apart from
                // 501.
                return Response.status(Response.Status.CONFLICT).build();
            }
        }
    }

    @GET
    @Path("applications/{applicationName}/api/{apiId}/ready")
    @Produces(MediaType.TEXT_PLAIN)
    public Response apiReadiness(@PathParam("applicationName") final String appName, @PathParam("apiId") final Long apiId) {
        if (healthCheckService == null) {
            return Response.status(Response.Status.NOT_IMPLEMENTED).build();
        } else {
            if (healthCheckService.isReady(appName, apiId)) {
                return Response.ok().build();
            } else {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }
    }

}
