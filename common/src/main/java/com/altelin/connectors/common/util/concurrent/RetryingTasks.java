package com.altelin.connectors.common.util.concurrent;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks that are retried with back-off when they fail.
 */
public final class RetryingTasks {

  private RetryingTasks() {
    // do nothing
  }
  
  private static final ThreadFactory  THREAD_FACTORY  = new ThreadFactoryBuilder().setNameFormat("RetryingTask-%d").build();
  

  /**
   * 
   * @param <T> the return type of the value
   * @param callable the task to execute
   * @return the value of the task
   */
  public static <T> T task(Callable<T> callable) throws Throwable {
    // Each call creates its own single-thread executor, which the task shuts down when it
    // finishes.
    try
    {
      // The exiting executor does not keep the JVM alive if a task is still pending at shutdown.
      final ScheduledExecutorService executor = MoreExecutors.getExitingScheduledExecutorService(new ScheduledThreadPoolExecutor(1, THREAD_FACTORY));
      final RetryingFutureTask<T> task = new RetryingFutureTask<T>(executor, callable);
      executor.submit(task);
      // Blocks until success, a non-retryable failure, or the back-off gives up.
      return task.get();
    }
    catch (InterruptedException | ExecutionException exp)
    {
      // unpack the real cause
      final Throwable cause = exp.getCause();
      // Throws the task's own exception instead of the ExecutionException wrapper; an interruption
      // has no cause, so it is thrown as is.
      throw (cause != null) ? cause : exp;
    }
  }
  

}
