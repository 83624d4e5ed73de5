/*
 * Turns a PUT with a ServerAction body under "actions" into a restart or shutdown call on
 * AdministrationService, as long as the enabledSwitch inherited from ConfigurableExternalHandler
 * is on. enable and isEnabled flip and read that switch, and performRuntimeAction checks it before
 * doing anything else. Each outcome becomes a response: 403 when disabled, 400 for a missing type,
 * 202 once the service call returns, and 500 with a JSON error body when the service throws.
 */
package com.garletia.agent.external.handlers.action;

import com.google.inject.Inject;
import com.garletia.agent.domain.action.ServerAction;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;
import com.garletia.agent.services.AdministrationService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("actions") @Singleton @Named("action.request.handler")
public class ActionRequestHandler extends ConfigurableExternalHandler {

  @Inject
  private AdministrationService administrationService;

  @Override
  public void enable(final boolean state) throws AgentEnableOperationException {
    enabledSwitch.switchTo(state);
  }

  @Override
  public boolean isEnabled() {
    return this.enabledSwitch.isEnabled();
  }

  @PUT @Produces({MediaType.APPLICATION_JSON})
  public Response performRuntimeAction(final ServerAction serverAction) {
    // The switch is checked before the body is looked at, so a disabled handler answers 403 even
    // when the action type is missing.
    if (!isEnabled()) {
      return Response.status(Response.Status.FORBIDDEN).entity("{\"errorType\":\"" + IllegalAccessException.class + "\", \"errorMessage\":\"Message handler is disabled\" }").build();
    }
    try {
      // Switching on a null enum throws NullPointerException, so this check must come before the
      // switch.
      if (serverAction.getActionType() == null) {
        return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorType\":\"Bad Request\", \"errorMessage\":\"Action Type is missing.\" }").build();
      }
      // A type that is neither RESTART nor SHUTDOWN matches no case and still reaches the 202
      // reply without any service call.
      switch (serverAction.getActionType()) {
        case RESTART:
          administrationService.restartRuntime();
          break;
        case SHUTDOWN:
          administrationService.shutdownRuntime();
          break;
      }
      return Response.status(Response.Status.ACCEPTED).build();
    } catch (RuntimeRestartException | RuntimeShutdownException e) {
      // Adding e.getClass() to the string uses Class.toString, which gives "class " followed by
      // the exception's full name.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"errorType\":\"" + e.getClass() + "\", \"errorMessage\":\"" + e.getMessage() + "\" }").build();
    }
  }

}
