package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * An insertion-ordered int to value map that drops its oldest entries beyond max (0 means no
 * limit).
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> map = new LinkedHashMap<>();
	private int max;

	/** Generic in its result so that a diamond or raw constructor can be chained. */
	@SuppressWarnings("unchecked")
	public synchronized <T> IntKeyLinkedMap<T> setMax(int max) {
		this.max = max;
		return (IntKeyLinkedMap<T>) this;
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized void put(int key, V value) {
		map.put(key, value);
		if (max > 0 && map.size() > max)
			map.remove(map.keySet().iterator().next());
	}

	public synchronized void remove(int key) {
		map.remove(key);
	}

	/** A snapshot of the values, oldest first. */
	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<>(map.values()));
	}

	/** A snapshot of the keys, oldest first. */
	public synchronized int[] keys() {
		int[] k = new int[map.size()];
		int i = 0;
		for (int key : map.keySet())
			k[i++] = key;
		return k;
	}
}
