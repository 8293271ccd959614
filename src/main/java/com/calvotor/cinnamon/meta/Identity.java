package com.calvotor.cinnamon.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Identity of a metric group.
 */
public class Identity {
  /**
   * Components are fixed at construction. Category, key and name default to "" in the builder, so
   * the has* checks test for empty as well as null.
   */
  private final String category;
  private final String key;
  private final Class entityClass;
  private final String entityName;
  private final Map<String, String> tags;
  private final Identity parent;
  private final boolean destroyable;
  private final boolean visible;
  private final boolean unique;

  // All instances of IdentityCache store their values here
  private final AtomicReference<Object[]> cache = new AtomicReference<>();

  /**
   * @param builder a builder instance
   */
  protected Identity(Builder builder) {
    this.category = builder.category;
    this.key = builder.key;
    this.entityClass = builder.entityClass;
    this.entityName = builder.entityName;
    // A read-only copy of the builder's map, so neither callers of getTags nor a reused builder
    // can modify the tags.
    this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(builder.tags));
    this.parent = builder.parent;
    this.destroyable = builder.destroyable;
    this.visible = builder.visible;
    this.unique = builder.unique;
  }

  /**
   * Convenience instance representing "no identity"
   */
  public static Identity NONE = new Identity.Builder().build();

  /**
   * @param category the category
   * @param key the key
   * @return a new builder for an identity instance
   */
  public static Builder createFor(String category, String key) {
    // Returns a builder rather than an Identity, so callers can add a name, tags or flags before
    // build().
    return new Builder().withCategory(category).withKey(key);
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param entityClass entity class
   * @return identity of an entity class, without parent component, no instance component
   */
  public static Identity ofClass(String category, String key, Class entityClass) {
    return ofClass(category, key, entityClass, null);
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param entityClass entity class
   * @param parent parent identity
   * @return identity of an entity class, without name, tags or instance component
   */
  public static Identity ofClass(String category, String key, Class entityClass, Identity parent) {
    return Identity.createFor(category, key).withClass(entityClass)
      .withParent(parent).build();
  }

  /**
   * @param entityClass entity class
   * @param entityName entity name
   * @return an identity for an entity class instance
   */
  public static Identity ofInstance(Class entityClass, String entityName) {
    // Passes empty strings rather than null, so hasCategory() and hasKey() report false for this
    // identity.
    return ofInstance("", "", entityClass, entityName, null);
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param entityClass entity class
   * @param entityName entity name
   * @return an identity for an entity class instance without parent
   */
  public static Identity ofInstance(String category, String key,
                                    Class entityClass, String entityName) {
    return ofInstance(category, key, entityClass, entityName, null);
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param entityClass entity class
   * @param entityName entity name
   * @param parent parent identity
   * @return an identity for an entity class instance
   */
  public static Identity ofInstance(String category, String key,
                                    Class entityClass, String entityName,
                                    Identity parent) {
    // withInstance also sets destroyable, so instance identities are destroyable while ofClass and
    // ofGroup identities are not.
    return Identity.createFor(category, key).withInstance(entityClass, entityName)
      .withParent(parent).build();
  }

  /**
   * @param name group name
   * @return new identity with a global category, an empty key and a name component
   */
  public static Identity ofGroup(String name) {
    return ofGroup("", "", name, null);
  }

  /**
   * @param name group name
   * @param parent parent
   * @return new identity with a global category, an empty key and a name component
   */
  public static Identity ofGroup(String name, Identity parent) {
    return ofGroup("", "", name, parent);
  }


  /**
   * @param category category of parent
   * @param key key of parent
   * @param name group name
   * @return new identity with a name component
   */
  public static Identity ofGroup(String category, String key,
                                 String name) {
    return ofGroup(category , key, name, null);
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param name group name
   * @param parent parent identity
   * @return new identity with a name component
   */
  public static Identity ofGroup(String category, String key, String name,
                                 Identity parent) {
    return Identity.createFor(category, key).withName(name).withParent(parent).build();
  }

  /**
   * @param category category of parent
   * @param key key of parent
   * @param name tag name
   * @param parent parent identity
   * @return new identity with the tag name as its name component
   */
  public static Identity ofTag(String category, String key, String name,
                               Identity parent) {
    // Builds exactly what ofGroup builds with the same arguments; a tag identity is
    // indistinguishable from a group identity.
    return Identity.createFor(category, key).withName(name).withParent(parent).build();
  }


  /**
   * @return true if identity has an entity class component
   */
  public boolean hasEntityClass() {
    return entityClass != null;
  }

  /**
   * @return entity class component
   */
  public Class getEntityClass() {
    return entityClass;
  }

  /**
   * @return true identity has an entity name component
   */
  public boolean hasEntityName() {
    // An empty name counts as absent, so getName() falls back to the entity class name.
    return entityName != null && !entityName.isEmpty();
  }

  /**
   * @return entity name component
   */
  public String getEntityName() {
    return entityName;
  }

  /**
   * @return true if identity provides a string name via an entity name or entity class
   */
  public boolean hasName () { return hasEntityName() || hasEntityClass(); }

  /**
   * @return string name defined by entity name if there is one or by the entity class if there is no entity name.
   * Returns the empty string (`""`) if there is neither an entity name nor an entity class.
   */
  public String getName() { return hasEntityName() ? getEntityName() : hasEntityClass() ? getEntityClass().getName() : ""; }

  /**
   * @return true if identity has a category component
   */
  public boolean hasCategory() {
    return category != null && !category.isEmpty();
  }

  /**
   * @return category component
   */
  public String getCategory() {
    return category;
  }

  /**
   * @return true if identity has a key
   */
  public boolean hasKey() { return key != null && !key.isEmpty(); }

  /**
   * @return key of identity
   */
  public String getKey () {
    return key;
  }

  /**
   * @return tags
   */
  public Map<String, String> getTags() {
    return tags;
  }

  /**
   * @return true if identity has a parent group
   */
  public boolean hasParent() {
    return parent != null;
  }

  /**
   * @return parent group
   */
  public Identity getParent() {
    return parent;
  }

  /**
   * Flag to indicate if metrics with this identity should be unregistered when the entity
   * represented by the identity is stopped.
   * @return true if should unregister
   */
  public boolean isDestroyable() {
    return destroyable;
  }

  /**
   * Flag to indicate if metrics with this identity should be visible to external observers
   * @return true if should be visible
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Flag to indicate whether collected data for this metric should be unique and cannot
   * be aggregated into other metrics groups.
   * @return true if data should be unique
   */
  public boolean isUnique() {
    return unique;
  }

  /**
   * Convenience accessor for a builder initialized with values from this instance.
   * @return builder
   */
  public Builder builder() {
    return copyToBuilder(new Builder());
  }

  /**
   * @param builder builder instance
   * @return the provided builder with the values assigned
   */
  protected Builder copyToBuilder(Builder builder) {
    // withTags merges into the builder's existing tags. On a fresh builder this yields the same
    // tags; on a used builder, earlier tags with other keys remain.
    return builder
             .withCategory(getCategory())
             .withKey(getKey())
             .withClass(getEntityClass())
             .withName(getEntityName())
             .withTags(getTags())
             .withParent(getParent())
             .setDestroyable(isDestroyable())
             .setVisible(isVisible())
             .setUnique(isUnique());
  }

  /**
   * Implementation of the builder pattern for {@link Identity} instances.
   */
  public static class Builder {
    private String category = "";
    private String key = "";
    private Class entityClass = null;
    private String entityName = "";
    /**
     * Insertion order only affects toString output; map equality and hashCode ignore order.
     */
    private LinkedHashMap<String, String> tags = new LinkedHashMap<>();
    private Identity parent = null;
    private boolean destroyable = false;
    /**
     * Identities are visible unless a caller turns this off; the other flags start false.
     */
    private boolean visible = true;
    private boolean unique = false;

    /**
     * Sets the category component of an Identity
     * @param category a category
     */
    public Builder withCategory(String category) {
      this.category = category;
      return this;
    }

    /**
     * Sets the key component of an Identity
     * @param key a key
     */
    public Builder withKey(String key) {
      this.key = key;
      return this;
    }

    /**
     * Add the entity class component of an Identity
     * @param entityClass entity class
     */
    public Builder withClass(Class entityClass) {
      this.entityClass = entityClass;
      return this;
    }

    /**
     * Add an entity name component of an Identity
     * @param entityName entity name
     */
    public Builder withName(String entityName) {
      this.entityName = entityName;
      return this;
    }

    /**
     * Adds the entity class and entity name components of an Identity and sets it to destroyable.
     * @param entityClass entity class
     * @param entityName entity name
     */
    public Builder withInstance(Class entityClass, String entityName) {
      // Sets destroyable as a side effect. Call setDestroyable(false) afterwards to undo it.
      return withClass(entityClass).withName(entityName).setDestroyable();
    }

    /**
     * Add a tag
     * @param key Key of a tag
     * @param value Value of a tag
     */
    public Builder withTag(String key, String value) {
      // A repeated key replaces the earlier value; the map keeps one entry per key.
      tags.put(key, value);
      return this;
    }

    /**
     * Add tags from Map
     * @param map a map of tags
     */
    public Builder withTags(Map<String, String> map) {
      this.tags.putAll(map);
      return this;
    }

    /**
     * Adds a parent group to the identity
     * @param parent a parent identity
     */
    public Builder withParent(Identity parent) {
      // null means no parent; hasParent() then returns false.
      this.parent = parent;
      return this;
    }

    /**
     * Sets the destroyable flag
     * @param destroyable boolean if the Identity is destroyable
     */
    public Builder setDestroyable(boolean destroyable) {
      this.destroyable = destroyable;
      return this;
    }

    /**
     * Sets the destroyable flag for the Identity to true
     */
    public Builder setDestroyable() {
      return setDestroyable(true);
    }

    /**
     * Sets the visible flag
     * @param visible flag that indicates visibility
     */
    public Builder setVisible(boolean visible) {
      this.visible = visible;
      return this;
    }

    /**
     * Sets the visible flag to true
     */
    public Builder setVisible() {
      return setVisible(true);
    }

    /**
     * Sets the unique flag
     * @param unique boolean that indicates unique
     */
    public Builder setUnique(boolean unique) {
      this.unique = unique;
      return this;
    }

    /**
     * Sets the unique flag to true
     */
    public Builder setUnique() {
      return setUnique(true);
    }

    /**
     * Builds an Identity
     */
    public Identity build() {
      return new Identity(this);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Equal identities always have equal hashes, so a mismatch proves inequality before any field
    // is compared.
    if (hashCode() != o.hashCode()) return false; // Optimization

    Identity identity = (Identity) o;

    if (destroyable != identity.destroyable) return false;
    if (visible != identity.visible) return false;
    if (unique != identity.unique) return false;
    if (category != null ? !category.equals(identity.category) : identity.category != null) return false;
    if (key != null ? !key.equals(identity.key) : identity.key != null) return false;
    if (entityClass != null ? !entityClass.equals(identity.entityClass) : identity.entityClass != null) return false;
    if (entityName != null ? !entityName.equals(identity.entityName) : identity.entityName != null) return false;
    if (tags != null ? !tags.equals(identity.tags) : identity.tags != null) return false;
    // Parents are compared recursively, so two identities are equal only if their whole ancestor
    // chains are equal.
    return parent != null ? parent.equals(identity.parent) : identity.parent == null;

  }

  /**
   * 0 marks "not yet computed". The field is not volatile, so a thread that still sees 0
   * recomputes the value instead of reading a stale one.
   */
  private int hash = 0;

  @Override
  public int hashCode() {
    int result = hash;
    if (result == 0) {
      result = category != null ? category.hashCode() : 0;
      result = 31 * result + (key != null ? key.hashCode() : 0);
      result = 31 * result + (entityClass != null ? entityClass.hashCode() : 0);
      result = 31 * result + (entityName != null ? entityName.hashCode() : 0);
      result = 31 * result + (tags != null ? tags.hashCode() : 0);
      // Includes the parent's hash, so computing this hash also computes and caches the hash of
      // every ancestor.
      result = 31 * result + (parent != null ? parent.hashCode() : 0);
      result = 31 * result + (destroyable ? 1 : 0);
      result = 31 * result + (visible ? 1 : 0);
      result = 31 * result + (unique ? 1 : 0);
      // A computed hash of 0 is stored as 1, so the result is cached instead of being recomputed
      // on every call.
      result = result != 0 ? result : 1;
      hash = result;
    }
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Identity{");
    sb.append("category='").append(category).append('\'');
    sb.append(", key='").append(key).append('\'');
    sb.append(", entityClass=").append(entityClass);
    sb.append(", entityName='").append(entityName).append('\'');
    sb.append(", tags=").append(tags);
    sb.append(", parent=").append(parent);
    sb.append(", destroyable=").append(destroyable);
    sb.append(", visible=").append(visible);
    sb.append(", unique=").append(unique);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Global slot counter shared by all identities. Each IdentityCache gets the next index, and
   * indexes are never reused.
   */
  private static final AtomicInteger cachePos = new AtomicInteger(0);

  /**
   * return cache of T type that can be used to cache value of a metric with the given identity
   * @return cache of T type
   * @tparam T type of the cache
   */
  public static <T> IdentityCache<T> getNewCache() {
    // The index is taken before the cache exists, so two concurrent calls always get different
    // slots.
    int index = cachePos.getAndIncrement();
    return new IdentityCache<T>(index);
  }

  /**
   * A typed view onto one slot of each identity's shared cache array. The slot at index pos
   * belongs to this cache alone.
   */
  public static class IdentityCache<T> {
    private final int pos;

    /**
     * pass position of the cache from the class above
     * @param pos position in array storage
     */
    private IdentityCache(int pos) {
      this.pos = pos;
    }

    /**
     * @return value stored in the cache for a given Identity, or null if not found
     */
    public T get(Identity identity) {
      Object[] values = identity.cache.get();
      // The array may predate this cache's slot. It is allocated with the slot count at the time
      // of the first set, so a shorter array means nothing was stored here.
      if (values == null || values.length <= pos) {
        return null;
      } else {
        // Unchecked cast; it holds because only this cache writes slot pos.
        return (T) values[pos];
      }
    }

    /**
     * stores the value in the cache indexed by identity
     * @param identity cache for this identity
     * @param value value to cache
     */
    public void set(Identity identity, T value) {
      Object[] current;
      Object[] values;
      do {
        current = identity.cache.get();
        values = current;

        if (values == null) {
          // Sized to the number of slots handed out so far. For example, after 3 getNewCache calls
          // the array has length 3 and covers positions 0 to 2.
          values = new Object[Identity.cachePos.get()];
        }

        // Grows the array when caches were created after it was allocated. For example, a length-5
        // array and pos 5 with 7 slots issued gives a new length of 7, keeping the 5 old values.
        if (values.length <= pos) {
          Object[] newValues = new Object[Identity.cachePos.get()];
          System.arraycopy(values, 0, newValues, 0, values.length);
          values = newValues;
        } else if (values == current) {
          // Writes into a copy, so a concurrent set that publishes its own array cannot drop this
          // value.
          values = values.clone();
        }

        values[pos] = value;

        // Publishes the new array only if no other set published one since it was read; otherwise
        // starts again from that one, so every cached value is kept.
      } while (!identity.cache.compareAndSet(current, values));
    }
  }

}
