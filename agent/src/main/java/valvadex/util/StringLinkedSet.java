package valvadex.util;

import java.util.LinkedHashSet;

/** An insertion-ordered set of strings. */
public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<>();

	public void put(String value) {
		set.add(value);
	}

	public int size() {
		return set.size();
	}

	public String[] getArray() {
		return set.toArray(new String[0]);
	}
}
