/*
 * Implements Repository with a HashMap held in memory, so entries last only as long as this
 * object; every operation forwards directly to the map, and a missing key gives null from get.
 */
package casa.dodwan.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A repository kept in memory only.
 */
public class MemoryBasedRepository<K, V> implements Repository<K, V> {

	private Map<K, V> map_ = new HashMap<K, V>();

	@Override
	public void clear() {
		map_.clear();
	}

	@Override
	public boolean contains(K key) {
		return map_.containsKey(key);
	}

	@Override
	public void delete(K key) {
		map_.remove(key);
	}

	@Override
	public void put(K key, V element) {
		map_.put(key, element);
	}

	@Override
	public V get(K key) {
		return map_.get(key);
	}

	/**
	 * Returns the map's live values view, so later puts and deletes show through a collection
	 * already obtained.
	 */
	@Override
	public Collection<V> getElements() {
		return map_.values();
	}

	@Override
	public Collection<K> getKeys() {
		return map_.keySet();
	}

	@Override
	public int size() {
		return map_.size();
	}
}
