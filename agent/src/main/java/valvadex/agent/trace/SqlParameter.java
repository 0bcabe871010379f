package valvadex.agent.trace;

import java.util.TreeMap;

/**
 * The SQL text of a prepared statement and the parameters set on it, by index, as texts. A
 * rewritten statement holds one in its _wsqlparam_ field.
 */
public class SqlParameter {
	public String sql;
	private final TreeMap<Integer, String> values = new TreeMap<Integer, String>();

	public void put(int idx, String value) {
		values.put(idx, value);
	}

	public void clear() {
		values.clear();
	}

	/**
	 * The values in index order, separated by commas; null when none is set.
	 */
	public String toString() {
		return values.isEmpty() ? null : String.join(",", values.values());
	}
}
