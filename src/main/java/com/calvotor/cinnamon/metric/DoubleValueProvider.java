package com.calvotor.cinnamon.metric;

/**
 * Interface representing a double-valued current provide that is invoked by a reporter to read the current value
 * of a metric. An observed metric uses a value provider to calculate it's current value
 * at the time the reporter is ready to publish.
 */
public interface DoubleValueProvider {
  /**
   * Called by the reporter at publish time; the returned value is what gets reported.
   */
  double currentValue();
}
