/*
 * Publishes version data as the tags of a long gauge whose value is always 1. The constructor
 * reads the supplier, keeps only the entries whose keys already appear as tags on the given
 * descriptor, and registers a gauge under a copy of that descriptor that carries those entries as
 * its tags. Whenever the gauge's provider is called, checkVersionsAndUpdate reads the supplier
 * again. If the filtered map has changed, it destroys the gauge and registers a new one with the
 * new tags.
 */
package cinnamon.info;

import com.calvotor.cinnamon.backend.Backends;
import com.calvotor.cinnamon.meta.CinnamonMeta;
import com.calvotor.cinnamon.meta.Descriptor;
import com.calvotor.cinnamon.metric.MetricFactory;
import com.calvotor.cinnamon.metric.ProvidingGaugeLong;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class VersionInfoMetric {

    /**
     * Keeps the entries whose key is allowed and whose value is non-empty; for example, allowed
     * {a,b} and {a=1, b=, c=2} give {a=1}. With no allowed keys, the immutable empty map is used
     * because no put can ever happen.
     */
    private static Map<String, String> filteredMap(Set<String> allowed, Map<String, String> map) {
        Map<String, String> filtered =
                allowed.size() == 0 ?
                        Collections.emptyMap() :
                        new HashMap<>(allowed.size());

        map.forEach((k, v) -> {
            if (allowed.contains(k) && !v.isEmpty())
                filtered.put(k, v);
        });

        return filtered;
    }

    private final MetricFactory factory;
    private final Set<String> allowedTags;

    private final Supplier<Map<String,String>> getVersions;
    private Map<String, String> versions;
    private Descriptor versionsDescriptor;
    private ProvidingGaugeLong gauge;

    public VersionInfoMetric(MetricFactory factory, Descriptor versionsDescriptor, Supplier<Map<String, String>> versionsSupplier) {
        this.factory = factory;
        // The allowed keys are fixed here from the original descriptor's tags, so later rebuilds
        // never add any other key.
        allowedTags = new HashSet<>(versionsDescriptor.getTags().keySet());
        getVersions = versionsSupplier;
        versions = filteredMap(allowedTags, versionsSupplier.get());
        this.versionsDescriptor = versionsDescriptor
            .builder()
            .replaceAllTags(versions)
            .build();
        gauge = factory.createProvidingGaugeLong(this.versionsDescriptor, this::checkVersionsAndUpdate);
    }

    public VersionInfoMetric(Backends backends, CinnamonMeta meta, Supplier<Map<String, String>> versionsSupplier) {
        this(backends.metricsFor(meta.getCinnamonIdentity()), meta.getVersionsDescriptor(), versionsSupplier);
    }

    public VersionInfoMetric(Backends backends) {
        this(backends, backends.getCinnamonMeta(), VersionInfo::getVersionInfo);
    }

    public long checkVersionsAndUpdate() {
        Map<String, String> newVersions = filteredMap(allowedTags, getVersions.get());
        // Map equality compares entries, not map classes, so an unchanged result keeps the
        // existing gauge.
        if (!newVersions.equals(versions)) {
            gauge.destroy();
            versions = newVersions;

            versionsDescriptor = versionsDescriptor
                .builder()
                .replaceAllTags(versions)
                .build();

            gauge = factory.createProvidingGaugeLong(versionsDescriptor, this::checkVersionsAndUpdate);
        }
        return 1L;
    }
}
