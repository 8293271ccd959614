package com.calvotor.cinnamon.metric;

/**
 * Represents a double-valued gauge when an application can update the gauge's simple value directly
 * (e.g. last rate R in msg/sec or last measured latency M in seconds).
 */
public interface GaugeDouble extends Metric {
  /**
   * Set the gauge to a certain value.
   * @param value the value to set the gauge to
   */
  void set(double value);

  /**
   * No-operation instance of GaugeDouble
   */
  GaugeDouble NONE = new GaugeDouble() {
    // Values passed to set are discarded, and nothing is reported for this gauge.
    @Override public void set(double value) {}
    @Override public void destroy() {}
  };
}
