package casa.dodwan.util;

import java.util.Collection;

/**
 * A collection of elements stored by key.
 */
public interface Repository<K, V> {
	public void clear();
	public boolean contains(K key);
	public void delete(K key);
	public void put(K key, V element);
	public V get(K key);
	public Collection<V> getElements();
	public Collection<K> getKeys();
	public int size();
}
