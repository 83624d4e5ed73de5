/*
 * Serves GET agent/ping as a keep-alive and ends the JVM when pings stop. Each ping while enabled
 * records the current time in lastPing, and a one-thread scheduler runs checkTimeout at a fixed
 * rate. The process exits with status 0 once the gap since the last ping exceeds one frequency
 * period. setup starts the schedule after configuration with startBuffer as the initial delay, and
 * enable starts or cancels it at runtime. The handler is off by default, and while it is off ping
 * answers 403.
 */
package com.garletia.agent.external.handlers.administration;

import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.external.handlers.ConfigurableExternalHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
@Named("keep.alive.request.handler")
@Path("agent/ping")
@Singleton
public class KeepAliveRequestHandler extends ConfigurableExternalHandler {

    /**
     * Initial delay before the first check in setup. It is read in frequencyTimeUnit, so the
     * defaults give 30000 ms, or 30 s, before checks begin.
     */
    @Configurable(type = Type.STATIC, value = "30000")
    Integer startBuffer;

    @Configurable(type = Type.DYNAMIC, value = "1000")
    Integer frequency;

    @Configurable(type = Type.DYNAMIC, value = "MILLISECONDS")
    TimeUnit frequencyTimeUnit;

    DateTime lastPing;

    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    ScheduledFuture<?> scheduledTask;

    Runnable checkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            checkTimeout();
        }
    };

    @PostConfigure
    public void setup() {
        if (this.isEnabled()) {
            // Reset before scheduling so the first check measures from now rather than from an
            // older ping.
            lastPing = new DateTime();
            scheduledTask = scheduler.scheduleAtFixedRate(checkTimeoutTask, this.startBuffer, this.frequency, this.frequencyTimeUnit);
        }
    }

    /*
     *  Configurable
     */
    public void enable(boolean state) throws AgentEnableOperationException {
        if (state) {
            if (scheduledTask == null) {
                lastPing = new DateTime();
                // The first check runs one frequency period from now, then at the fixed rate, as in
                // setup.
                scheduledTask = scheduler.scheduleAtFixedRate(checkTimeoutTask, this.frequency, this.frequency, this.frequencyTimeUnit);
            }
        } else {
            if (scheduledTask != null) {
                // Passing false lets a check that is already running finish, and clearing the
                // field lets a later enable(true) schedule again.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
        this.enabledSwitch.switchTo(state);
    }

    public boolean isEnabled() {
        return this.enabledSwitch.isEnabled();
    }

    @Override
    public boolean isEnabledByDefault() {
        return false;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping() {
        if (this.isEnabled()) {
            lastPing = new DateTime();
            return Response.ok().build();
        } else {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    // Shuts the process down when no ping arrived within one frequency period
    public void checkTimeout() {
        
        DateTime now = new DateTime();
        
        // With the defaults, 1000 MILLISECONDS gives a 1000 ms limit, so a check 1001 ms after the
        // last ping exits the process.
        if ((now.getMillis() - lastPing.getMillis()) > this.frequencyTimeUnit.toMillis(this.frequency))
            System.exit(0);
    }
}
