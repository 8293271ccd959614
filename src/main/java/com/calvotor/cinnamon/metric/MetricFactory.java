package com.calvotor.cinnamon.metric;

import com.calvotor.cinnamon.meta.Descriptor;

/**
 * Defines interface for metric backend factories.
 */
public interface MetricFactory {
  /**
   * Create monitoring backend instance of a counter
   * @return counter instance
   */
  Counter createCounter(Descriptor descriptor);

  /**
   * Create monitoring backend instance of a long int gauge
   * @return gauge instance
   */
  GaugeLong createGaugeLong(Descriptor descriptor);

  /**
   * Create monitoring backend instance of a double gauge
   * @return gauge instance
   */
  GaugeDouble createGaugeDouble(Descriptor descriptor);

  /**
   * Create monitoring backend instance of a providing long gauge
   * @return providing gauge instance
   */
  ProvidingGaugeLong createProvidingGaugeLong(Descriptor descriptor, LongValueProvider provider);

  /**
   * Create monitoring backend instance of a providing double gauge
   * @return providing gauge instance
   */
  ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor descriptor, DoubleValueProvider provider);

  /**
   * Create monitoring backend instance of a rate.
   * @return rate instance
   */
  Rate createRate(Descriptor descriptor);

  /**
   * Create monitoring backend instance of a recorder.
   * @return recorder instance
   */
  Recorder createRecorder(Descriptor descriptor);

  /**
   * No-operation instance of MetricFactory
   */
  MetricFactory NONE = new MetricFactory() {
    // Each method ignores the descriptor and returns the shared NONE instance of its type. Every
    // caller gets the same object, and destroy on it has no effect on anyone else.
    @Override public Counter createCounter(Descriptor descriptor) { return Counter.NONE; }
    @Override public GaugeLong createGaugeLong(Descriptor descriptor) { return GaugeLong.NONE; }
    @Override public GaugeDouble createGaugeDouble(Descriptor descriptor) { return GaugeDouble.NONE; }

    // The provider is neither stored nor called, so no value is ever read from it.
    @Override public ProvidingGaugeLong createProvidingGaugeLong(Descriptor descriptor,
                                                                 LongValueProvider provider) {
      return ProvidingGaugeLong.NONE;
    }
    @Override public ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor descriptor,
                                                                     DoubleValueProvider provider) {
      return ProvidingGaugeDouble.NONE;
    }

    // Rate and Recorder updates are dropped as well. No moving average or aggregate is kept, and
    // nothing reaches a monitoring system.
    @Override public Rate createRate(Descriptor descriptor) { return Rate.NONE; }
    @Override public Recorder createRecorder(Descriptor descriptor) { return Recorder.NONE; }
  };
}
