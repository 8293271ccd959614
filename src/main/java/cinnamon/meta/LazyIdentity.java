package cinnamon.meta;

import com.calvotor.cinnamon.meta.Identity;

import java.util.function.Supplier;

/**
 * An Identity with lazily evaluated entity names
 */
public class LazyIdentity extends Identity {

    /**
     * Holds either the builder's supplier or one that returns the base identity's name.
     */
    private final Supplier<String> entityNameSupplier;

    private volatile String entityName = null;

    private volatile boolean initialized = false;

    private LazyIdentity(Builder builder) {
        super(builder);
        // Without a supplier, the base name is captured now, so getEntityName returns it
        // unchanged.
        if (builder.entityNameSupplier == null) {
            final String entityName = super.getEntityName();
            entityNameSupplier = () -> entityName;
        }
        else {
            entityNameSupplier = builder.entityNameSupplier;
        }
    }

    /**
     * @return the entity name string, which may be evaluated lazily
     */
    @Override
    public String getEntityName() {
        // The volatile flag is read without locking; under the lock the supplier runs at most
        // once. If it throws, the flag stays false and the next call tries again.
        if(initialized) return entityName;
        else {
            synchronized (this) {
                if(!initialized) entityName = entityNameSupplier.get();
                initialized = true;
            }
            return entityName;
        }
    }

    /**
     * Create a builder initialized from this identity
     * @return a builder
     */
    @Override
    public LazyIdentity.Builder builder() {
        // Passes on the supplier rather than the evaluated name, so rebuilt identities stay lazy.
        // The cast assumes copyToBuilder returns the builder it was given.
        return (Builder) copyToBuilder(new Builder().withEntityNameSupplier(entityNameSupplier));
    }

    /**
     * Create a new builder
     * @param category the category string
     * @param key the key string
     * @return a builder
     */
    public static Builder createFor(String category, String key) {
        // The cast assumes withKey returns this same builder.
        return (Builder) new Builder().withCategory(category).withKey(key);
    }

    public static class Builder extends Identity.Builder {

        private Supplier<String> entityNameSupplier = null;

        public Builder withEntityNameSupplier(Supplier<String> entityNameSupplier) {
            this.entityNameSupplier = entityNameSupplier;
            return this;
        }

        @Override
        public LazyIdentity build() {
            return new LazyIdentity(this);
        }
    }
}
