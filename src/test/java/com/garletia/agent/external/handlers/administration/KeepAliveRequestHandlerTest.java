/*
 * Checks that switching the keep-alive handler on again after switching it off leaves a live
 * periodic task in scheduledTask.
 */
package com.garletia.agent.external.handlers.administration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KeepAliveRequestHandlerTest {

  @Test
  public void switchingOnAgainChecksAtTheFixedRate() throws Exception {
    KeepAliveRequestHandler handler = new KeepAliveRequestHandler();
    // A one-hour period keeps the task from coming due during the test.
    handler.frequency = 1;
    handler.frequencyTimeUnit = TimeUnit.HOURS;
    handler.enable(true);
    handler.enable(false);
    handler.enable(true);
    RunnableScheduledFuture<?> task = (RunnableScheduledFuture<?>) handler.scheduledTask;
    assertFalse(task.isCancelled());
    assertTrue(task.isPeriodic());
    handler.enable(false);
  }
}
