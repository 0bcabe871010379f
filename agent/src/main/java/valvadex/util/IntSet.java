package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<>();

	public void add(int value) {
		set.add(value);
	}

	public boolean contains(int value) {
		return set.contains(value);
	}

	public int size() {
		return set.size();
	}
}
