/*
 * Fans each metric out over a list of backend factories. Every create method asks each factory, in
 * list order, for a metric with the same descriptor and wraps the results in a composite of the
 * same metric type. Each composite forwards every call, including destroy, to its delegates in
 * that same order. Providing gauges share the caller's provider across all delegates, and their
 * composites forward only destroy. With an empty factory list, every composite wraps an empty list
 * and does nothing.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Polymorphic MetricFactory delegating to multiple (backend) implementations
 */
public final class MultiMetricFactory implements MetricFactory {
    /**
     * Stored by reference, not copied: changes to the caller's list affect later create calls,
     * while each composite keeps the list it was given at creation time.
     */
    private final List<MetricFactory> metricFactories;

    public MultiMetricFactory(List<MetricFactory> metricFactories) {
        this.metricFactories = metricFactories;
    }

    public List<MetricFactory> getMetricFactories() {
        return metricFactories;
    }

    @Override
    public Counter createCounter(final Descriptor d) {
        // A fresh list per call keeps each composite's delegates separate from the factory list
        // and from other composites.
        List<Counter> counters = new ArrayList<>();
        // An exception from one factory propagates out of the loop, and no composite is returned.
        for (MetricFactory mf : metricFactories) {
            counters.add(mf.createCounter(d));
        }
        return new MultiCounter(counters);
    }

    @Override
    public GaugeLong createGaugeLong(final Descriptor d) {
        List<GaugeLong> gauges = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            gauges.add(mf.createGaugeLong(d));
        }
        return new MultiGaugeLong(gauges);
    }

    @Override
    public GaugeDouble createGaugeDouble(final Descriptor d) {
        List<GaugeDouble> gauges = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            gauges.add(mf.createGaugeDouble(d));
        }
        return new MultiGaugeDouble(gauges);
    }

    @Override
    public ProvidingGaugeLong createProvidingGaugeLong(final Descriptor d, final LongValueProvider provider) {
        List<ProvidingGaugeLong> gauges = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            // Every backend gauge is given the same provider instance.
            gauges.add(mf.createProvidingGaugeLong(d, provider));
        }
        return new MultiProvidingGaugeLong(gauges);
    }

    @Override
    public ProvidingGaugeDouble createProvidingGaugeDouble(final Descriptor d, final DoubleValueProvider provider) {
        List<ProvidingGaugeDouble> gauges = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            gauges.add(mf.createProvidingGaugeDouble(d, provider));
        }
        return new MultiProvidingGaugeDouble(gauges);
    }

    @Override
    public Rate createRate(final Descriptor d) {
        List<Rate> rates = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            rates.add(mf.createRate(d));
        }
        return new MultiRate(rates);
    }

    @Override
    public Recorder createRecorder(final Descriptor d) {
        List<Recorder> recorders = new ArrayList<>();
        for (MetricFactory mf : metricFactories) {
            recorders.add(mf.createRecorder(d));
        }
        return new MultiRecorder(recorders);
    }

    /**
     * Each counter operation is applied to every delegate in list order, and no aggregated value
     * is returned.
     */
    private static final class MultiCounter implements Counter {
        private final List<Counter> counters;
        MultiCounter(List<Counter> counters) {
            this.counters = counters;
        }

        @Override
        public void decrement() {
            for (Counter c : counters) {
                c.decrement();
            }
        }

        @Override
        public void decrement(long value) {
            for (Counter c : counters) {
                c.decrement(value);
            }
        }

        @Override
        public void increment() {
            for (Counter c : counters) {
                c.increment();
            }
        }

        @Override
        public void increment(long value) {
            for (Counter c : counters) {
                c.increment(value);
            }
        }

        @Override
        public void destroy() {
            // Destroy is forwarded to the delegates in list order; the composite holds no other
            // state to release.
            for (Counter c : counters) {
                c.destroy();
            }
        }
    }

    private static final class MultiGaugeLong implements GaugeLong {
        private final List<GaugeLong> gauges;
        MultiGaugeLong(List<GaugeLong> gauges) {
            this.gauges = gauges;
        }

        /**
         * Writes the same value to every delegate.
         */
        @Override
        public void set(long value) {
            for (GaugeLong gl : gauges) {
                gl.set(value);
            }
        }

        /**
         * Every delegate is incremented, but only the last delegate's new value is returned. For
         * example, delegates at 4 and 9 become 5 and 10, and the call returns 10. With no
         * delegates it returns 0.
         */
        @Override
        public long increment() {
            long result = 0L;
            for (GaugeLong gl : gauges) {
                result = gl.increment();
            }

            return result;
        }

        @Override
        public long decrement() {
            // Same rule as increment: the last delegate's decremented value is returned, or 0 when
            // there are no delegates.
            long result = 0L;
            for (GaugeLong gl : gauges) {
                result = gl.decrement();
            }

            return result;
        }

        @Override
        public void destroy() {
            for (GaugeLong gl : gauges) {
                gl.destroy();
            }
        }
    }

    /**
     * Unlike the other composites, this one is public with a public constructor, so it can wrap
     * any list of double gauges directly.
     */
    public static final class MultiGaugeDouble implements GaugeDouble {
        private final List<GaugeDouble> gauges;
        public MultiGaugeDouble(List<GaugeDouble> gauges) {
            this.gauges = gauges;
        }

        @Override
        public void set(double value) {
            for (GaugeDouble gd : gauges) {
                gd.set(value);
            }
        }

        @Override
        public void destroy() {
            for (GaugeDouble gd : gauges) {
                gd.destroy();
            }
        }
    }

    /**
     * Has no value methods: values come from the provider that each backend gauge was created
     * with, so only destroy needs forwarding.
     */
    private static final class MultiProvidingGaugeLong implements ProvidingGaugeLong {
        private final List<ProvidingGaugeLong> gauges;
        MultiProvidingGaugeLong(List<ProvidingGaugeLong> gauges) {
            this.gauges = gauges;
        }

        @Override
        public void destroy() {
            for (ProvidingGaugeLong pgl : gauges) {
                pgl.destroy();
            }
        }
    }

    private static final class MultiProvidingGaugeDouble implements ProvidingGaugeDouble {
        private final List<ProvidingGaugeDouble> gauges;
        /**
         * Within this class it is built only by createProvidingGaugeDouble.
         */
        private MultiProvidingGaugeDouble(List<ProvidingGaugeDouble> gauges) {
            this.gauges = gauges;
        }

        @Override
        public void destroy() {
            for (ProvidingGaugeDouble pgd : gauges) {
                pgd.destroy();
            }
        }
    }

    /**
     * Marks go to every delegate in list order; a delegate that throws stops the remaining ones
     * from seeing that mark.
     */
    private static final class MultiRate implements Rate {
        private final List<Rate> rates;
        MultiRate(List<Rate> rates) {
            this.rates = rates;
        }

        @Override
        public void mark() {
            for (Rate r : rates) {
                r.mark();
            }
        }

        @Override
        public void mark(long value) {
            for (Rate r : rates) {
                r.mark(value);
            }
        }

        @Override
        public void destroy() {
            for (Rate r : rates) {
                r.destroy();
            }
        }
    }

    private static final class MultiRecorder implements Recorder {
        private final List<Recorder> recorders;
        MultiRecorder(List<Recorder> recorders) {
            this.recorders = recorders;
        }

        @Override
        public void record(long value) {
            // Each recorded value reaches every backend recorder unchanged.
            for (Recorder r : recorders) {
                r.record(value);
            }
        }

        @Override
        public void destroy() {
            for (Recorder r : recorders) {
                r.destroy();
            }
        }
    }
}
