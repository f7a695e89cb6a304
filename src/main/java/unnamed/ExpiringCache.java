/*
 * Map and Cache that wrap each value with an expiry time, computed from a per-entry or default
 * time-to-live, and store it in a BoundedMap limited to maxSize. Expiry is checked only in get,
 * which removes an expired entry and returns null. Until get finds such an entry, size,
 * containsKey, keySet and the value and entry views still include it.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExpiringCache<K, V> implements Cache<K,V>, Map<K,V> {

    private final BoundedMap<K, ExpiringValue<V>> store;
    private long defaultTtl;
    public ExpiringCache(int maxSize, long defaultTtl) {
        store = new BoundedMap<K, ExpiringValue<V>>(maxSize);
        setDefaultTtl(defaultTtl);
    }
    public  void setDefaultTtl(long defaultTtl) {
        // Zero or negative values are rejected, so the constructor fails on them as well.
        if(defaultTtl<=0) throw new IllegalArgumentException();
        this.defaultTtl = defaultTtl;
    }
    @Override
    public V put(K key, V value) {
        return putWithTtl(key, value, defaultTtl);
    }
    /**
     * ttl is not checked here. With ttl 0, get returns the value only within the same millisecond.
     * The previous value is returned even when it had already expired.
     */
    public V putWithTtl(K key, V value, long ttl){
        ExpiringValue<V> old = store.put(key, new ExpiringValue<V>(value,ttl));
        if(old==null) return null;
        return old.value;
    }

    @Override
    public V get(Object key) {
        ExpiringValue<V> ev = store.get(key);
        if(ev==null) return null;
        // For example, a put at time 1000 with ttl 5000 expires at 6000: a get at 6000 still
        // returns the value, while one at 6001 removes it and returns null.
        if(ev.isExpired()){
            remove(key);
            return null;
        }
        return ev.value;
    }

    @Override
    public V remove(Object key) {
        ExpiringValue<V> old = store.remove(key);
        if(old==null) return null;
        return old.value;
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public boolean isEmpty() {
        return store.isEmpty();
    }

    @Override
    public boolean containsKey(Object o) {
        return store.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        // stored values are wrapped, so compare against the unwrapped ones
        for(ExpiringValue<V> ev:store.values()){
            // A null argument matches a stored null value.
            if(o==null ? ev.value==null : o.equals(ev.value)) return true;
        }
        return false;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for(Map.Entry<? extends K, ? extends V> entry:map.entrySet()){
            // Every copied entry gets the current defaultTtl through put.
            put(entry.getKey(),entry.getValue());
        }
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public Set<K> keySet() {
        return store.keySet();
    }

    @Override
    public Collection<V> values() {
        // Values are collected into a HashSet, so equal values stored under different keys appear
        // once.
        HashSet<V> vals = new HashSet<V>();
        for(ExpiringValue<V> ev:store.values()) vals.add(ev.value);
        return vals;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // The entries are fresh copies, so setValue on them does not change the cache. CacheEntry
        // does not override equals, so the set compares entries by identity.
        HashSet<Map.Entry<K,V>> entries = new HashSet<Map.Entry<K,V>>();
        for(Map.Entry<K,ExpiringValue<V>> entry : store.entrySet()){
            entries.add(new CacheEntry<K, V>(entry.getKey(),entry.getValue().value));
        }
        return entries;
    }

    static class CacheEntry<K, V> implements Map.Entry<K, V>{
        private final K key;
        private V value;
        public CacheEntry(K key, V value){
            this.key = key;
            this.value = value;
        }
        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            V oldval = value;
            value = v;
            return oldval;
        }
    }

    /**
     * Pairs a value with its absolute expiry time in milliseconds, fixed at construction.
     */
    static class ExpiringValue<V>{
        public final V value;
        public final long expiresAt;
        public ExpiringValue(V value,long ttl){
            this.value = value;
            expiresAt =System.currentTimeMillis()+ttl;
        }
        public boolean isExpired(){
            return System.currentTimeMillis()>expiresAt;
        }

        @Override
        public int hashCode() {
            // Both hashCode and equals use only the wrapped value, ignoring expiresAt; they need
            // that value to be non-null.
            return value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof ExpiringValue)) return false;
            ExpiringValue other = (ExpiringValue) o;
            return value.equals(other.value);
        }
    }
}
