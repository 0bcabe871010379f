package valvadex.util;

import java.util.LinkedHashMap;

/**
 * An insertion-ordered string to value map that drops its oldest entries beyond max (0 means no
 * limit).
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map;
	private int max;

	public StringKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<>(initCapacity, loadFactor);
	}

	public synchronized StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, V value) {
		map.put(key, value);
		if (max > 0 && map.size() > max)
			map.remove(map.keySet().iterator().next());
	}
}
