/*
 * Exercises Identity's factory methods, equality and hashing, the per-identity caches from
 * getNewCache, and LazyIdentity's deferred entity name. Equality is checked to depend on the
 * parent, tags and uniqueness flag. Building from a builder that is later changed must leave the
 * built identity as it was. Caches are checked both for identity-object keying and for keeping
 * values when several caches are first set at the same moment from different threads.
 */
package com.calvotor.cinnamon.meta;

import cinnamon.meta.LazyIdentity;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class IdentityTest {

    @Test
    void factoriesEqualityAndHashing() {
        Identity parent = Identity.ofGroup("pool");
        Identity ofClass = Identity.ofClass("actor", "class", String.class, parent);
        assertEquals(String.class.getName(), ofClass.getName());
        assertFalse(ofClass.isDestroyable());
        Identity instance = Identity.ofInstance(String.class, "worker-1");
        assertEquals("worker-1", instance.getName());
        assertTrue(instance.isDestroyable() && !instance.hasCategory());
        assertEquals("", Identity.NONE.getName());

        Identity tag = Identity.ofTag("c", "k", "n", parent);
        Identity group = Identity.ofGroup("c", "k", "n", parent);
        // The tag and group factories give equal identities with equal hashes for the same
        // arguments, so the factory chosen does not enter equality.
        assertEquals(tag, group);
        assertEquals(tag.hashCode(), group.hashCode());
        assertEquals(group, group.builder().build());
        assertNotEquals(group, Identity.ofGroup("c", "k", "n", Identity.ofGroup("other")));
        assertNotEquals(group, group.builder().withTag("t", "v").build());
        assertNotEquals(group, group.builder().setUnique().build());

        // The builder is reused after build(), so the later withTag must not change the first
        // identity's tags or its hash.
        Identity.Builder reused = Identity.createFor("c", "k");
        Identity first = reused.build();
        int hash = first.hashCode();
        reused.withTag("t", "v");
        assertTrue(first.getTags().isEmpty());
        assertEquals(hash, first.hashCode());
        assertEquals(first, Identity.createFor("c", "k").build());
    }

    @Test
    void cachesCreatedAfterAFirstSetKeepEarlierValues() throws Exception {
        Identity identity = Identity.ofGroup("cached");
        Identity.IdentityCache<String> first = Identity.getNewCache();
        first.set(identity, "a");
        Identity.IdentityCache<Integer> later = Identity.getNewCache();
        // A cache created after another cache already holds a value for this identity starts empty
        // for it.
        assertNull(later.get(identity));
        later.set(identity, 2);
        assertEquals("a", first.get(identity));
        assertEquals(2, later.get(identity));
        // An equal but distinct identity finds nothing, so caches key on the identity object, not
        // on equals.
        assertNull(first.get(Identity.ofGroup("cached")));

        List<Identity.IdentityCache<Integer>> caches = new ArrayList<>();
        for (int i = 0; i < 4; i++) caches.add(Identity.getNewCache());
        ExecutorService pool = Executors.newFixedThreadPool(caches.size());
        for (int round = 0; round < 1000; round++) {
            // A fresh identity each round makes every round a first set of that identity in all
            // four caches.
            Identity shared = Identity.ofGroup("shared");
            // Each task decrements and then spins until all four have arrived, so the four set
            // calls start as close together as possible.
            AtomicInteger waiting = new AtomicInteger(caches.size());
            List<Future<?>> sets = new ArrayList<>();
            for (int i = 0; i < caches.size(); i++) {
                int index = i;
                sets.add(pool.submit(() -> {
                    waiting.decrementAndGet();
                    while (waiting.get() > 0) Thread.yield();
                    caches.get(index).set(shared, index);
                    return null;
                }));
            }
            for (Future<?> set : sets) set.get();
            // Every cache must still hold its own index, so no concurrent first set lost another
            // cache's value.
            for (int i = 0; i < caches.size(); i++) assertEquals(i, caches.get(i).get(shared));
        }
        pool.shutdown();
    }

    @Test
    void lazyNameIsComputedOnceOnFirstUse() {
        AtomicInteger calls = new AtomicInteger();
        LazyIdentity lazy = LazyIdentity.createFor("c", "k")
                .withEntityNameSupplier(() -> "name-" + calls.incrementAndGet()).build();
        // Building does not call the name supplier.
        assertEquals(0, calls.get());
        assertEquals("name-1", lazy.getEntityName());
        assertEquals("name-1", lazy.getEntityName());
        assertEquals(1, calls.get());
        // The copy keeps the supplier but not the computed name, so its first use calls the
        // supplier again and gets "name-2".
        LazyIdentity copy = lazy.builder().build();
        assertEquals("name-2", copy.getEntityName());
        assertEquals("fixed", ((LazyIdentity) LazyIdentity.createFor("c", "k").withName("fixed").build()).getEntityName());
    }
}
