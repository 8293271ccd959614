package com.calvotor.cinnamon.metric;

/**
 * Interface represents a recorder of the aggregate on submitted values. The end user (human or dashboard)
 * will ask for the value as sum, min, max, mean and their exact values depend on the Reporter used. For example,
 * an exponentially-weighted moving average may be the mean value for some reporters and for the rest it is
 * just an average of all samples.
 * Recorder is used when you are measuring an event along a set of different dimensions (e.g. response time
 * for endpoints /x/y, /x/y/a, /z/b) and the aggregate on the samples has a real-world meaning and is useful
 * for operational monitoring (e.g. sum of payloads or average latency).
 * Do not use Recorder if you are looking to derive a rate or you are using a single endpoint to collect
 * the samples from. In these cases, just use a {{{Gauge}}}.
 */
public interface Recorder extends Metric {

  /**
   * Record a sample with the given value
   * @param value the value to record
   */
  void record(long value);

  /**
   * No-operation instance of Recorder
   */
  Recorder NONE = new Recorder() {
    // Samples are discarded rather than aggregated, so no sum, min, max or mean ever exists for
    // this instance. Any long, including negative values, is accepted without effect.
    @Override public void record(long value) {}
    @Override public void destroy() {}
  };
}
