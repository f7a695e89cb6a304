/*
 * Minimal get-and-put contract for key-value caches; ExpiringCache implements it.
 */
package unnamed;

public interface Cache<K, V> {
    public V get(Object key);
    public V put(K key, V value);
}
