package com.altelin.connectors.common.util.concurrent;

/**
 * Back-off whose interval grows by a multiplier after each attempt, up to a maximum interval, and
 * is randomized by plus or minus the randomization factor; gives {@link BackOff#STOP} once the time
 * since the start or the last reset passes the maximum elapsed time.
 */
public class ExponentialBackOff implements BackOff {

  private final long   initialIntervalMillis;
  private final long   maxIntervalMillis;
  private final long   maxElapsedTimeMillis;
  private final double multiplier;
  private final double randomizationFactor;

  private long currentIntervalMillis;
  /**
   * Taken from System.nanoTime, so elapsed time does not follow wall-clock changes.
   */
  private long startTimeNanos;

  private ExponentialBackOff(Builder builder) {
    this.initialIntervalMillis = builder.initialIntervalMillis;
    this.maxIntervalMillis     = builder.maxIntervalMillis;
    this.maxElapsedTimeMillis  = builder.maxElapsedTimeMillis;
    this.multiplier            = builder.multiplier;
    this.randomizationFactor   = builder.randomizationFactor;
    reset();
  }

  @Override
  public void reset() {
    currentIntervalMillis = initialIntervalMillis;
    startTimeNanos        = System.nanoTime();
  }

  @Override
  public long nextBackOffMillis() {
    // Elapsed nanoseconds become whole milliseconds. The check runs before a delay is picked, so
    // the last delay returned can end past the maximum elapsed time.
    if ((System.nanoTime() - startTimeNanos) / 1000000 > maxElapsedTimeMillis) {
      return STOP;
    }
    // A value picked at random in [interval - delta, interval + delta].
    double delta = randomizationFactor * currentIntervalMillis;
    long next = (long) (currentIntervalMillis - delta + Math.random() * 2 * delta);

    // The cast drops fractions: 500 grows to 750, 1125, 1687 and so on, until it is capped. The
    // value returned was picked from the interval before this growth.
    currentIntervalMillis = Math.min((long) (currentIntervalMillis * multiplier), maxIntervalMillis);
    return next;
  }

  /**
   * No setter checks its value. With the defaults the first delay falls between 250 and 750 ms,
   * and the back-off stops after 15 minutes.
   */
  public static class Builder {
    private long   initialIntervalMillis = 500;
    private long   maxIntervalMillis     = 60000;
    private long   maxElapsedTimeMillis  = 900000;
    private double multiplier            = 1.5;
    private double randomizationFactor   = 0.5;

    public Builder setInitialIntervalMillis(long value) {
      initialIntervalMillis = value;
      return this;
    }

    public Builder setMaxIntervalMillis(long value) {
      maxIntervalMillis = value;
      return this;
    }

    public Builder setMaxElapsedTimeMillis(long value) {
      maxElapsedTimeMillis = value;
      return this;
    }

    public Builder setMultiplier(double value) {
      multiplier = value;
      return this;
    }

    public Builder setRandomizationFactor(double value) {
      randomizationFactor = value;
      return this;
    }

    public ExponentialBackOff build() {
      return new ExponentialBackOff(this);
    }
  }
}
