package valvadex.util;

import java.util.LinkedHashSet;

/** An insertion-ordered set that drops its oldest entries beyond max (0 means no limit). */
public class LinkedSet<V> {
	private final LinkedHashSet<V> set = new LinkedHashSet<>();
	private int max;

	public synchronized LinkedSet<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean contains(V value) {
		return set.contains(value);
	}

	public synchronized void put(V value) {
		set.add(value);
		if (max > 0 && set.size() > max)
			set.remove(set.iterator().next());
	}
}
