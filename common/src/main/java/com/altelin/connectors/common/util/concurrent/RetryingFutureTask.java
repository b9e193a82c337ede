package com.altelin.connectors.common.util.concurrent;

import altelin.connectors.common.logging.Log;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to wrap a {@link Callable} task in a retry mechanism. The {@link ScheduledExecutorService} is
 * also used by this class to reschedule the task once retrying. When this task is successfully
 * completed, the resulting value will be available as usual via {@link RetryingFutureTask#get}. The
 * task will continue to execute until completion, until the back-off gives up or until an exception that
 * should not be retried is thrown.
 */
public class RetryingFutureTask<T> extends FutureTask<T> {
  
  private static final Log log = Log.getLog(RetryingFutureTask.class);
  
  private static final Class[] DEFAULT_NON_RETRYABLE_CLASSES = { 
    NullPointerException.class, 
    IllegalStateException.class, 
    IllegalArgumentException.class 
  };

  protected final ScheduledExecutorService executor;
  protected int                            numRetries        = 0;
  protected final Callable<T>              callable;

  private final ExponentialBackOff         backOff;
  private Set<Class> nonRetriableClasses = new HashSet<>();

  /**
   * Constructor. A ScheduledExecutorService may be used, from which this task
   * will be submitted and scheduled on for retries.
   *
   * @param executor  {@link ScheduledExecutorService} object
   * @param callable  {@link Callable} object
   */
  public RetryingFutureTask(ScheduledExecutorService executor, Callable<T> callable) {
    this(executor, callable, Arrays.asList(DEFAULT_NON_RETRYABLE_CLASSES));
  }
  
  /**
   * Constructor. A ScheduledExecutorService may be used, from which this task
   * will be submitted and scheduled on for retries.
   *
   * @param executor  {@link ScheduledExecutorService} object
   * @param callable  {@link Callable} object
   * @param classes   exception classes that are not retried
   */
  public RetryingFutureTask(ScheduledExecutorService executor, Callable<T> callable, Collection<Class> classes) {
    super(callable);
    this.callable = Preconditions.checkNotNull(callable);
    this.executor = Preconditions.checkNotNull(executor);
    // Use maximum elapsed time of 30 minutes
    this.backOff = new ExponentialBackOff.Builder().setInitialIntervalMillis(500).setMaxElapsedTimeMillis(1800000)
        .setMaxIntervalMillis(3000).setMultiplier(1.5).setRandomizationFactor(0.5)
        .build();
    nonRetriableClasses.addAll(classes);
  }

  @Override
  public void run() {
    Throwable exception = null;
    boolean success = false;
    T result = null;
    try {
      // An Error is not retried: it completes the future at once and ends the executor.
      result = callable.call();
      success = true;
    } catch (Exception e) {
      exception = e;
    } catch (Error e) {
      setException(e);
      executor.shutdown();
      return;
    }
    if (!success) {
      if (isRetryableException(exception)) {
          numRetries++;
          // compute exponential backoff using BackOff policy
          long nextBackOffMillis = backOff.nextBackOffMillis();
          if (nextBackOffMillis == BackOff.STOP) {
            if (log.isError()) {
              log.error("Task did not complete after {0} retries, giving up due to exception", numRetries);
            }
            // The final exception is the last one thrown, not the first.
            setException(exception);
            executor.shutdown();
          }
          else {
            if (log.isOk()) {
              log.ok("Task was not successful, resubmitting (retries: {0}, delay: {1} ms)", numRetries, nextBackOffMillis);
            }
            // Reschedules this same instance; run() is overridden, so FutureTask's run-once state
            // never blocks another run.
            retry(nextBackOffMillis);
          }
      } else {
          if (log.isOk()) {
            log.ok("Task threw a {0} that can't be retried, re-throwing exception", exception.getClass().getSimpleName());
          }
          setException(exception);
          executor.shutdown();
      }
    } else {
      set(result);
      executor.shutdown();
    }
  }

  protected void retry(long delay) {
    // Schedules a new retry, after which the same task can be submitted for execution again.
    executor.schedule(this, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Any subclass of a listed class is also not retried.
   */
  protected boolean isRetryableException(Throwable exception) {
    if (nonRetriableClasses.contains(exception.getClass())) {
      return false;
    }
    for (Class rejectException : nonRetriableClasses)
    {
      if (rejectException.isInstance(exception))
      {
        return false;
      }
    }
    return true;
  }

}
