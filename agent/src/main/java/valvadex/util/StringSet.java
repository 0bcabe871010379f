package valvadex.util;

import java.util.Arrays;
import java.util.HashSet;

public class StringSet {
	private final HashSet<String> set = new HashSet<>();

	public StringSet() {
	}

	/** A set of the given strings; a null array gives an empty set. */
	public StringSet(String[] values) {
		if (values != null)
			set.addAll(Arrays.asList(values));
	}

	public boolean hasKey(String key) {
		return set.contains(key);
	}

	public int size() {
		return set.size();
	}
}
