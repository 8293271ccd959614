package com.calvotor.cinnamon.metric;

/**
 * Represents a value that is incremented and decremented over time until it is destroyed. Typical examples are the
 * number of messages received.
 */
public interface Counter extends Metric {
  /**
   * Increment the counter by the given value.
   * @param value the increment value
   */
  void increment(long value);

  /**
   * Increment the counter by 1.
   */
  void increment();

  /**
   * Decrement the counter by the given value.
   * @param value the decrement value
   */
  void decrement(long value);

  /**
   * Decrement the counter by 1.
   */
  void decrement();

  /**
   * No-operation instance of Counter
   */
  Counter NONE = new Counter() {
    // Every call is ignored. This counter can be used when no backend exists and stays harmless
    // after destroy.
    @Override public void increment(long value) {}
    @Override public void increment() {}
    @Override public void decrement(long value) {}
    @Override public void decrement() {}
    @Override public void destroy() {}
  };
}
