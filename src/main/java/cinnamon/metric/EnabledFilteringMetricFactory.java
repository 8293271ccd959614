/*
 * Wraps another MetricFactory and checks the descriptor's enabled flag before creating each metric
 * type. An enabled descriptor is passed unchanged to the wrapped factory. A disabled one gets that
 * type's NONE metric, and the wrapped factory is not called. Callers get an object of the
 * requested type either way.
 */
package cinnamon.metric;

import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.metric.Counter;
import com.calvotor.cinnamon.metric.DoubleValueProvider;
import com.calvotor.cinnamon.metric.GaugeDouble;
import com.calvotor.cinnamon.metric.GaugeLong;
import com.calvotor.cinnamon.metric.LongValueProvider;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeDouble;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;
import com.calvotor.cinnamon.metric.Rate;
import com.calvotor.cinnamon.metric.Recorder;

/**
 * MetricFactory that delegates to the underlying MetricFactory only for descriptors that are enabled,
 * returning no-op metrics otherwise.
 *
 */
public class EnabledFilteringMetricFactory implements MetricFactory {
    private final MetricFactory factory;

    public EnabledFilteringMetricFactory(MetricFactory factory) {
        this.factory = factory;
    }

    /**
     * Returns the wrapped factory itself; metrics created through it skip the enabled check.
     */
    public MetricFactory getUnderlying() {
        return factory;
    }

    @Override
    public Counter createCounter(Descriptor d) {
        // The flag is read only at creation time, so enabling the descriptor later does not turn
        // an already returned NONE metric into a real one.
        if (d.isEnabled())
            return factory.createCounter(d);
        else
            return Counter.NONE;
    }

    @Override
    public GaugeLong createGaugeLong(Descriptor d) {
        if (d.isEnabled())
            return factory.createGaugeLong(d);
        else
            return GaugeLong.NONE;
    }

    @Override
    public GaugeDouble createGaugeDouble(Descriptor d) {
        if (d.isEnabled())
            return factory.createGaugeDouble(d);
        else
            return GaugeDouble.NONE;
    }

    @Override
    public ProvidingGaugeLong createProvidingGaugeLong(Descriptor d, LongValueProvider provider) {
        // For a disabled descriptor the provider is dropped and never handed to the wrapped
        // factory.
        if (d.isEnabled())
            return factory.createProvidingGaugeLong(d, provider);
        else
            return ProvidingGaugeLong.NONE;
    }

    @Override
    public ProvidingGaugeDouble createProvidingGaugeDouble(Descriptor d,
                                                           DoubleValueProvider provider) {
        if (d.isEnabled())
            return factory.createProvidingGaugeDouble(d, provider);
        else
            return ProvidingGaugeDouble.NONE;
    }

    @Override
    public Rate createRate(Descriptor d) {
        if (d.isEnabled())
            return factory.createRate(d);
        else
            return Rate.NONE;
    }

    @Override
    public Recorder createRecorder(Descriptor d) {
        if (d.isEnabled())
            return factory.createRecorder(d);
        else
            return Recorder.NONE;
    }

}
