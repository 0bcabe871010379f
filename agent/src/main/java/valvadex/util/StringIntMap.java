package valvadex.util;

import java.util.HashMap;

public class StringIntMap {
	private final HashMap<String, Integer> map = new HashMap<>();

	public void put(String key, int value) {
		map.put(key, value);
	}

	/** The value, or 0 when the key is absent. */
	public int get(String key) {
		return map.getOrDefault(key, 0);
	}
}
