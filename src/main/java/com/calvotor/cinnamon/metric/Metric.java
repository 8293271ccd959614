package com.calvotor.cinnamon.metric;

/**
 * Base interface for metrics.
 */
public interface Metric {
  /**
   * Destroy a metric instance. Metric become inoperational. Destroyed metric isn't reported to a monitoring system.
   */
  void destroy();
}
