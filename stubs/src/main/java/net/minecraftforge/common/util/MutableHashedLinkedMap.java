// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.MutableHashedLinkedMap: an ordered map with insert-before/after.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/** Entries in order; keys are compared with the given strategy (for ItemStacks: same item and tag). */
public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private final List<Map.Entry<K, V>> entries = new ArrayList<>();
    private final BiPredicate<K, K> same;

    public MutableHashedLinkedMap(BiPredicate<K, K> same) {
        this.same = same;
    }

    /**
     * Linear scan, so each lookup is O(n) here, where Forge hashes keys with a strategy.
     */
    private int indexOf(K key) {
        for (int i = 0; i < entries.size(); i++) {
            if (same.test(entries.get(i).getKey(), key)) return i;
        }
        return -1;
    }

    /** Puts at the end, or replaces the value in place when the key is there. */
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) return entries.set(i, Map.entry(key, value)).getValue();
        entries.add(Map.entry(key, value));
        return null;
    }

    public boolean contains(K key) {
        return indexOf(key) >= 0;
    }

    public V get(K key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.get(i).getValue();
    }

    public V remove(K key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.remove(i).getValue();
    }

    /** Puts right after {@code after} (moving the key if present); at the end when {@code after} is absent. */
    public V putAfter(K after, K key, V value) {
        return putAt(after, key, value, 1);
    }

    /** Puts right before {@code before} (moving the key if present); at the end when {@code before} is absent. */
    public V putBefore(K before, K key, V value) {
        return putAt(before, key, value, 0);
    }

    private V putAt(K anchor, K key, V value, int offset) {
        V old = remove(key);
        int i = indexOf(anchor);
        if (i < 0) entries.add(Map.entry(key, value));
        else entries.add(i + offset, Map.entry(key, value));
        return old;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entries.iterator();
    }
}
