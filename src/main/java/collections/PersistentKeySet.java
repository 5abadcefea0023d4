/*
 * Read-only set over the keys of a PersistentMap, which answers size and membership. Iteration
 * starts from firstElement and walks the map through InitRunnable; lastElement is stored
 * alongside. EMPTY uses InitLogLevel.NONE for both ends with an empty map.
 */
package collections;

import iteration.InitRunnable;

import collections.AbstractImmutableSet;

import java.util.Iterator;

import maps.PersistentMap;

public final class PersistentKeySet extends AbstractImmutableSet implements contracts.ImmutableSet {
    public static final PersistentKeySet EMPTY;
    public final Object firstElement;
    public final Object lastElement;
    public final PersistentMap map;

    static {
        markers.InitLogLevel initLogLevel = markers.InitLogLevel.NONE;
        EMPTY = new PersistentKeySet(initLogLevel, initLogLevel, PersistentMap.EMPTY);
    }

    public PersistentKeySet(Object obj, Object obj2, PersistentMap persistentMap) {
        this.firstElement = obj;
        this.lastElement = obj2;
        this.map = persistentMap;
    }

    @Override
    public final int getSize() {
        // getClass on a null map throws NullPointerException before size is read.
        this.map.getClass();
        return this.map.size;
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override
    public final Iterator iterator() {
        return new InitRunnable(this.firstElement, this.map);
    }
}
