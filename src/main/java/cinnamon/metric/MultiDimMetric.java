/*
 * Maps a key to a metric. single returns one shared metric for every key. Impl creates one metric
 * per distinct key on first use and keeps it in a concurrent map, and its destroy destroys every
 * metric it has created.
 */
package cinnamon.metric;

import com.calvotor.cinnamon.metric.Metric;

import java.util.concurrent.ConcurrentHashMap;

/**
 * MultiDimMetric abstraction for a multidimensional metric
 *
 * @param <K> the key type
 * @param <M> the metric type
 */
public interface MultiDimMetric<K,M extends Metric> {
    M get(K key);
    void destroy();

    static <K, M extends Metric> MultiDimMetric<K, M> single(final M metric) {
        return new MultiDimMetric<K, M>() {
            @Override
            public M get(K key) {
                return metric;
            }

            @Override
            public void destroy() {
                metric.destroy();
            }
        };
    }

    abstract class Impl<K,M extends Metric> implements MultiDimMetric<K,M>{
        private final ConcurrentHashMap<K,M> metricMap = new ConcurrentHashMap<>();

        protected abstract M createMetric(K key);

        @Override
        public M get(K key) {
            // computeIfAbsent runs createMetric at most once per absent key, even when threads
            // race on the same key.
            return metricMap.computeIfAbsent(key, (k) -> createMetric(k));
        }

        @Override
        public void destroy() {
            metricMap.forEach((k,m) -> m.destroy());
        }
    }
}
