package com.calvotor.cinnamon.metric;

/**
 * Represents a long-valued gauge when an application can update the gauge's simple value directly
 * (e.g. last rate R in msg/sec or last measured latency M in seconds).
 */
public interface GaugeLong extends Metric {
  /**
   * Set the gauge to a certain value.
   * @param value the value to set
   */
  void set(long value);

  /**
   * Increment the value by 1.
   * @return the updated value
   */
  long increment();

  /**
   * Decrement the value by 1.
   * @return the updated value
   */
  long decrement();

  /**
   * No-operation instance of GaugeLong
   */
  GaugeLong NONE = new GaugeLong() {
    @Override public void set(long value) {}
    // Always returns 0, never an updated count, so callers must not treat the result as the gauge
    // value.
    @Override public long increment() { return 0; }
    @Override public long decrement() { return 0; }
    @Override public void destroy() {}
  };
}
