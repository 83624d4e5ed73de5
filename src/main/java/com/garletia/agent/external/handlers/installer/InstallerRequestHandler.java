package com.garletia.agent.external.handlers.installer;

import com.google.inject.Inject;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.AgentInstallerException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.InstallerService;

import java.io.InputStream;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("installer.request.handler")
@Singleton
@Path("components")
public class InstallerRequestHandler extends ConfigurableExternalHandler
{
    @Inject
    private InstallerService installerService;
    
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

    @PUT
    @Path("agent")
    @Consumes("application/octet-stream")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeAgent(InputStream file)
    {
        // The upload stream is read only while the handler is enabled; otherwise the request ends
        // with 403 before the installer service sees it.
        if (isEnabled()) {
            try {
                installerService.upgradeAgent(file);
                return Response.status(Response.Status.ACCEPTED).build();
            } catch (IllegalArgumentException errArg) {
                // An IllegalArgumentException from the service becomes 400. errorType holds
                // Class.toString, e.g. "class java.lang.IllegalArgumentException", not the bare
                // class name.
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("{\"errorType\": \"" + errArg.getClass() +
                                    "\", \"errorMessage\": \"" + errArg.getMessage() + "\"}")
                        .build();
            } catch (AgentInstallerException errInstall) {
                // An AgentInstallerException becomes 500 with the same body shape. Other runtime
                // exceptions are not caught here.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"errorType\": \"" + errInstall.getClass() +
                            "\", \"errorMessage\": \"" + errInstall.getMessage() + "\"}")
                        .build();
            }
        } else {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("{\"errorType\":\"" + IllegalAccessException.class + 
                            "\", \"errorMessage\":\"Message handler is disabled\" }").build();
        }
    }
    
}
