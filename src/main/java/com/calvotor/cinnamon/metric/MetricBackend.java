package com.calvotor.cinnamon.metric;

import com.calvotor.cinnamon.meta.Identity;

/**
 * MetricBackend defines a connection point between the Cinnamon metrics API and the monitoring backend.
 * It provides the <code>MetricFactory</code> used to create metrics for a given identity.
 */
public interface MetricBackend {
  MetricFactory metricsFor(Identity identity);

  /**
   * No-operation instance of MetricBackend
   */
  MetricBackend NONE = new MetricBackend() {
    // Returns the no-op factory for any identity, so every metric created through this backend
    // drops its updates.
    @Override public MetricFactory metricsFor(Identity identity) { return MetricFactory.NONE; }
  };
}
