package com.calvotor.cinnamon.metric;

/**
 * Represents a long-valued gauge when an application defines a current value provider that is invoked by
 * a reporter to read the current value of the gauge.
 * An observed gauge uses a value provider to calculate a current value at the time the reporter
 * is ready to publish.
 */
public interface ProvidingGaugeLong extends Metric {
  /**
   * No-operation instance. destroy does nothing, and no provider is attached to it.
   */
  ProvidingGaugeLong NONE = new ProvidingGaugeLong() {
    @Override public void destroy() {}
  };
}
