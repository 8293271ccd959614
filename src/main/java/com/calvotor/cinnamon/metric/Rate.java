package com.calvotor.cinnamon.metric;

/**
 * Represents a rate of event occurrence over time.
 *
 * The rate is expected to be calculated at the reporting interval, based on the
 * number of events that occurred between two intervals.
 * For example, at t1 a reporter asks for a rate R. The rate instance tracks the number of events
 * since the last reported point, calculates the rate R1 since the last reported point,
 * and based on that rate updates a moving averages function (EWMA).
 * At t2 a reporter asks for a rate R2 which reports a calculated moving average MA2.
 */
public interface Rate extends Metric {
  /**
   * Mark n events.
   * @param n number of events to mark
   */
  void mark(long n);

  /**
   * Mark a single event.
   */
  void mark();

  /**
   * No-operation instance of Rate
   */
  Rate NONE = new Rate() {
    // Marks are dropped for any n, including zero or negative counts. No event count or moving
    // average is kept, and destroy does nothing.
    @Override public void mark(long n) {}
    @Override public void mark() {}
    @Override public void destroy() {}
  };
}
