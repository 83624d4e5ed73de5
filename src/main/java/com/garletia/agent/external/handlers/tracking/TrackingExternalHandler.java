package com.garletia.agent.external.handlers.tracking;

import com.google.inject.Inject;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.TrackingService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("tracking.request.handler")
@Singleton
@Path("tracking")
public class TrackingExternalHandler extends ConfigurableExternalHandler
{
    @Inject
    private TrackingService trackingService;

    @Override
    public void enable(boolean state) throws AgentEnableOperationException
    {
        enabledSwitch.switchTo(state);
    }

    @Override
    public boolean isEnabled()
    {
        return enabledSwitch.isEnabled();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response trackApplication(TrackingRequest trackingRequest)
    {
        if (isEnabled()) {
            // A non-null flow name selects the per-flow overload. With a null flow name, the whole
            // application is tracked at the given tracking and replay levels. An empty string
            // still counts as a flow name.
            if (trackingRequest.getFlowName() != null) {
                trackingService.track(trackingRequest.getApplicationName(), trackingRequest.getFlowName(), trackingRequest.getTrackingLevel(),
                        trackingRequest.getReplayLevel());
            } else {
                 trackingService.track(trackingRequest.getApplicationName(), trackingRequest.getTrackingLevel(),
                         trackingRequest.getReplayLevel());
            }
            // 202 with an empty body once the service call returns.
            return Response.accepted().build();
        } else {
            // While disabled, the service is never called; errorType reads "class
            // java.lang.IllegalAccessException".
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("{\"errorType\":\"" + IllegalAccessException.class + 
                            "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response untrackApplication(TrackingRequest trackingRequest)
    {
        if (isEnabled()) {
            // Same choice as tracking: a null flow name untracks the whole application, and any
            // other value untracks only that flow.
            if (trackingRequest.getFlowName() != null) {
                trackingService.untrack(trackingRequest.getApplicationName(), trackingRequest.getFlowName());
            } else {
                trackingService.untrack(trackingRequest.getApplicationName());
            }

            return Response.accepted().build();
        } else {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("{\"errorType\":\"" + IllegalAccessException.class + 
                            "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }

}
