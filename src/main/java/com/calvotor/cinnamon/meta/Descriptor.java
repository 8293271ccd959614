package com.calvotor.cinnamon.meta;

import cinnamon.config.Configuration;

import com.calvotor.cinnamon.logging.DefaultStandardOutLoggingProvider;
import com.calvotor.cinnamon.logging.LogLevel;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A descriptor is an abstract configuration of a specific implementation of an instrument.
 * Different descriptors allow to specify implementation-specific parameters by demand.
 */
public final class Descriptor {
    /**
     * Descriptors are built only through Builder, and all collections below are unmodifiable
     * views.
     */
    private final String key;

    private final String name;
    private final String groupName;
    private final Set<String> categories;
    private final UnitType unitType;
    private final String unitSuffix;
    private final String unitPluralSuffix;
    private final Map<String, String> tags; // unmodifiable copy keeping the builder's tag order
    private final Set<String> hints;
    private final boolean enabled;

    /**
     * Standard-out logger at ERROR level, used only to report a missing configuration path.
     */
    private static final DefaultStandardOutLoggingProvider log = new DefaultStandardOutLoggingProvider(LogLevel.ERROR);

    private Descriptor(Builder builder) {
        key = builder.key;

        name = builder.name;
        groupName = builder.groupName;
        categories = Collections.unmodifiableSet(new HashSet<>(builder.categories));
        unitType = builder.unitType;
        unitSuffix = builder.unitSuffix;
        unitPluralSuffix = builder.unitPluralSuffix;
        tags = Collections.unmodifiableMap(new LinkedHashMap<>(builder.tags));
        hints = Collections.unmodifiableSet(new LinkedHashSet<>(builder.hints));
        enabled = builder.enabled;
    }

    /**
     * @return true, if a non-empty key is set for this descriptor
     */
    public boolean hasKey() {
        // An empty key counts as no key, the same as null.
        return key != null && !key.isEmpty();
    }

    /**
     * @return the key of this descriptor
     */
    public String getKey() {
        return key;
    }

    /**
     * @return true, if a non-empty name is set for this descriptor
     */
    public boolean hasName() {
        return (name != null && !name.isEmpty());
    }

    /**
     * @return the display name (see {@link Builder#withName(String)}) of this descriptor
     */
    public String getName() {
        return name;
    }

    /**
     * @return true, if a non-empty group name is set for this descriptor
     */
    public boolean hasGroupName() {
        return (groupName != null && !groupName.isEmpty());
    }

    /**
     * @return the group name (see {@link Builder#withGroupName(String)}) of this descriptor
     */
    public String getGroupName() { return groupName; }

    /**
     * @return the categories (see {@link Builder#withCategories}) of this descriptor
     */
    public Set<String> getCategories() { return categories; }

    /**
     * @return the order of magnitude (see {@link Builder#withUnitType}) of this descriptor
     */
    public UnitType getUnitType() {
        return unitType;
    }

    /**
     * @return the unit suffix (see {@link Builder#withUnitSuffix}) of this descriptor
     */
    public String getUnitSuffix() {
        return unitSuffix;
    }

    /**
     * @return the unit plural suffix (see {@link Builder#withUnitPluralSuffix}) of this descriptor
     */
    public String getUnitPluralSuffix() {
        return unitPluralSuffix;
    }

    /**
     * @return the tags (see {@link Builder#withTag} and {@link Builder#withTags}) of this descriptor
     */
    public Map<String, String> getTags() { return tags; }

    /**
     * @return the hints (see {@link Builder#withHints}) of this descriptor
     */
    public Set<String> getHints() { return hints; }

    /**
     * @return true if the descriptor is flagged as enabled
     */
    public boolean isEnabled() { return enabled; }

    /**
     * Order of magnitude of an instrument's value. fromString is the lenient way to read it from
     * text.
     */
    public static enum UnitType {
        /** Describes a custom numeric unit */
        CUSTOM,

        /** Describes a nanoseconds unit */
        NANOSECONDS,

        /** Describes a type having no unit */
        NONE;

        /**
         * Case-insensitive; null or unrecognised text maps to NONE. For example, "Nanoseconds"
         * gives NANOSECONDS and "millis" gives NONE.
         */
        public static UnitType fromString(String ut) {
            if (ut == null) {
                return NONE;
            } else {
                switch (ut.toLowerCase()) {
                    case "custom": return CUSTOM;
                    case "nanoseconds": return NANOSECONDS;
                    default: return NONE;
                }
            }
        }
    }

    public static Descriptor fromConfig(Config c, String basePath) {
        Config descriptorConf = Configuration.getConfig(c, basePath);
        // Logs but does not stop: every getter below still receives the null config, and the
        // descriptor is built from whatever they return.
        if (descriptorConf == null)
            log.get(Descriptor.class).error("Could not find any matching path in the configuration file for: " + basePath);
        // Hints are read as a distinct list. Enabled is taken from the config rather than from the
        // builder's default of true.
        return new Builder()
                .withKey(Configuration.getString(descriptorConf, "key"))
                .withName(Configuration.getString(descriptorConf, "name"))
                .withGroupName(Configuration.getString(descriptorConf, "group-name"))
                .withCategories(Configuration.getStringList(descriptorConf, "categories"))
                .withUnitType(UnitType.fromString(Configuration.getString(descriptorConf, "unit-type")))
                .withUnitSuffix(Configuration.getString(descriptorConf, "unit-suffix"))
                .withUnitPluralSuffix(Configuration.getString(descriptorConf, "unit-plural-suffix"))
                .withTags(Configuration.getStringMap(descriptorConf, "tags"))
                .withHints(Configuration.getStringListDistinct(descriptorConf, "hints"))
                .setEnabled(Configuration.getBoolean(descriptorConf, "enabled"))
                .build();
    }

    /**
     * Creates a builder pre-initialized with the properties of this descriptor, so that only specific
     * attributes need to be altered.
     *
     * @return A new builder holding the properties of this descriptor
     */
    public Builder builder() {
        // The new builder fills fresh collections of its own, so editing it never changes this
        // descriptor.
        return new Builder()
                .withKey(key)
                .withName(name)
                .withGroupName(groupName)
                .withCategories(categories)
                .withUnitType(unitType)
                .withUnitSuffix(unitSuffix)
                .withUnitPluralSuffix(unitPluralSuffix)
                .withTags(tags)
                .withHints(hints)
                .setEnabled(enabled);
    }

    public static class Builder {
        private String key;

        private String name;
        private String groupName;
        /**
         * Duplicate categories collapse, and insertion order is not kept, unlike tags and hints.
         */
        private Set<String> categories = new HashSet<>();
        private UnitType unitType = UnitType.NONE;
        private String unitSuffix = null;
        private String unitPluralSuffix = null;
        private LinkedHashMap<String, String> tags = new LinkedHashMap<>(); // LinkedHashMap for preserving order of tags met
        /**
         * Keeps first-insertion order; adding a hint again does not move it.
         */
        private LinkedHashSet<String> hints = new LinkedHashSet<>();
        /**
         * Descriptors are enabled unless setEnabled(false) is called.
         */
        private boolean enabled = true;

        /**
         * Initializes this descriptor with the given key.
         *
         * @param key A key (e.g. id) for the descriptor.
         */
        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        /**
         * Display name of this instrument.
         */
        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Group name that can be used in order to group several metrics and events (e.g. summarize child metrics).
         */
        public Builder withGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        /**
         * Descriptive category names that will be used in order to categorize instruments. An instrument can
         * be associated with one or more categories.
         */
        public Builder withCategories(String... categoryNames) {
            // Adds to the categories already present rather than replacing them. The List and Set
            // overloads behave the same way.
            Collections.addAll(categories, categoryNames);
            return this;
        }

        /**
         * Descriptive category names that will be used in order to categorize instruments. An instrument can
         * be associated with one or more categories.
         */
        public Builder withCategories(List<String> categoryNames) {
            categories.addAll(categoryNames);
            return this;
        }

        /**
         * Descriptive category names that will be used in order to categorize instruments. An instrument can
         * be associated with one or more categories.
         */
        public Builder withCategories(Set<String> categoryNames) {
            categories.addAll(categoryNames);
            return this;
        }

        /**
         * The order of magnitudes of this instrument (default is none). The type the value of the instrument will be represented as.
         */
        public Builder withUnitType(UnitType unitType) {
            // Unlike the suffix setters, null is stored as given.
            this.unitType = unitType;
            return this;
        }

        /**
         * String suffix for this instrument (default is none). Null or empty values are ignored.
         */
        public Builder withUnitSuffix(String unitSuffix) {
            // Null or empty leaves the previous suffix in place, so withUnitSuffix("ms") followed
            // by withUnitSuffix("") keeps "ms". A suffix, once set, cannot be cleared.
            if (unitSuffix != null && !unitSuffix.isEmpty()) this.unitSuffix = unitSuffix;
            return this;
        }

        /**
         * Unit plural suffix for this instrument (default is none). It should be used in conjuncion with
         * {@link #withUnitSuffix(String)}. Null or empty values are ignored.
         */
        public Builder withUnitPluralSuffix(String unitPluralSuffix) {
            // Same rule as the unit suffix: null or empty is ignored.
            if (unitPluralSuffix != null && !unitPluralSuffix.isEmpty()) this.unitPluralSuffix = unitPluralSuffix;
            return this;
        }

        /**
         * Associates a specified tuple with the instrument. The tuple is a "key-value" pair of strings
         * associated with the instrument.
         */
        public Builder withTag(String tagKey, String tagValue) {
            // Putting an existing key again replaces its value but keeps the key's original
            // position.
            tags.put(tagKey, tagValue);
            return this;
        }

        /**
         * Associates a set of specified tuples with the instrument. The tuple is a "key-value" pair of strings
         * associated with the instrument.
         */
        public Builder withTags(Map<String, String> tagMap) {
            // New keys are appended in the given map's iteration order; existing keys are
            // overwritten in place.
            tags.putAll(tagMap);
            return this;
        }

        /**
         * Replaces all tags of the instrument with the given set of tags. The tuple is a "key-value" pair of
         * strings associated with the instrument.
         */
        public Builder replaceAllTags(Map<String, String> tagMap) {
            // Copies tagMap, dropping all earlier tags and their order. Later changes to tagMap do
            // not reach this builder.
            tags = new LinkedHashMap<>(tagMap);
            return this;
        }

        /**
         * Associates a set of specified string names with the instrument. The names can be used as expressive
         * shortcuts for how the instrument can or should be interpreted.
         */
        public Builder withHints(String... hintNames) {
            Collections.addAll(hints, hintNames);
            return this;
        }

        /**
         * Associates the specified string names with the instrument. The names can be used as expressive
         * shortcuts for how the instrument can or should be interpreted.
         *
         * @see #withHints(String...)
         */
        public Builder withHints(Set<String> hintNames) {
            hints.addAll(hintNames);
            return this;
        }

        /**
         * Flags the descriptor as enabled or disabled.
         */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Creates the descriptor object based on the current builder state.
         */
        public Descriptor build() {
            return new Descriptor(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match; because Descriptor is final, this matches an instanceof
        // check here.
        if (o == null || getClass() != o.getClass()) return false;

        Descriptor that = (Descriptor) o;

        // Null-safe comparisons: two null keys count as equal.
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (groupName != null ? !groupName.equals(that.groupName) : that.groupName != null) return false;
        if (categories != null ? !categories.equals(that.categories) : that.categories != null) return false;
        if (unitType != that.unitType) return false;
        if (unitSuffix != null ? !unitSuffix.equals(that.unitSuffix) : that.unitSuffix != null) return false;
        if (unitPluralSuffix != null ? !unitPluralSuffix.equals(that.unitPluralSuffix) : that.unitPluralSuffix != null) return false;
        // Map and Set equality ignore order, so descriptors that differ only in tag or hint order
        // are equal.
        if (tags != null ? !tags.equals(that.tags) : that.tags != null) return false;
        if (hints != null ? !hints.equals(that.hints) : that.hints != null) return false;
        return enabled == that.enabled;
    }

    /**
     * Uses the same fields as equals. The unitType term uses the enum's identity hash, so results
     * differ between JVM runs and should not be persisted.
     */
    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (unitType != null ? unitType.hashCode() : 0);
        result = 31 * result + (unitSuffix != null ? unitSuffix.hashCode() : 0);
        result = 31 * result + (unitPluralSuffix != null ? unitPluralSuffix.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (hints != null ? hints.hashCode() : 0);
        // Enabled adds 1 or 0, so two descriptors that differ only in enabled never share a hash
        // code.
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Descriptor{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", groupName='" + groupName + '\'' +
                ", categories=" + categories +
                ", unitType=" + unitType +
                ", unitSuffix='" + unitSuffix + '\'' +
                ", unitPluralSuffix='" + unitPluralSuffix + '\'' +
                ", tags=" + tags +
                ", hints=" + hints +
                ", enabled=" + enabled +
                '}';
    }
}
