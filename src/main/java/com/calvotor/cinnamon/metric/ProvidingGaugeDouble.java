package com.calvotor.cinnamon.metric;

/**
 * Represents a double-valued gauge when an application defines a current value provider that is invoked by
 * a reporter to read the current value of the gauge.
 * An observed gauge uses a value provider to calculate a current value at the time the reporter
 * is ready to publish.
 */
public interface ProvidingGaugeDouble extends Metric {
  /**
   * No-operation instance of ProvidingGaugeDouble
   */
  ProvidingGaugeDouble NONE = new ProvidingGaugeDouble() {
    // Only destroy is declared here; the value comes from the provider given to the factory, not
    // through this interface.
    @Override public void destroy() {}
  };
}
