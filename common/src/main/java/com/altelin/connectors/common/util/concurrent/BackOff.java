package com.altelin.connectors.common.util.concurrent;

/**
 * Supplies the delay before the next retry, or STOP to give up.
 */
public interface BackOff {

  /** Value to use for {@link #nextBackOffMillis()} to indicate that no further attempts should be
      made. */
  public static final long STOP = -1;

  /** BackOff instance that always returns 0 and does nothing on reset. */
  public static final BackOff ZERO_BACKOFF = new BackOff() {
        @Override public void reset() {
          // do nothing
        }

        @Override public long nextBackOffMillis() {
          return 0;
        }
      };

  /** BackOff instance that always returns STOP and does nothing on reset. */
  public static final BackOff STOP_BACKOFF = new BackOff() {
        @Override public void reset() {
          // do nothing
        }

        @Override public long nextBackOffMillis() {
          return STOP;
        }
      };

  /**
   * Restores the initial state so a new series of attempts starts from the first interval.
   */
  void reset();

  /**
   * Returns the delay in milliseconds, 0 to retry at once, or STOP.
   */
  long nextBackOffMillis();

}
