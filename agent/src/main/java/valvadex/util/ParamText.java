package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with keys between open and close marks, such as "{type}-{ip2}-{pid}".
 */
public class ParamText {
	private final String open;
	private final String close;
	/** The text around the keys: one part more than keys. */
	private final List<String> parts = new ArrayList<>();
	private final List<String> keys = new ArrayList<>();

	public ParamText(String text, String open, String close) {
		this.open = open;
		this.close = close;
		int pos = 0;
		while (true) {
			int start = text.indexOf(open, pos);
			int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
			if (end < 0)
				break;
			parts.add(text.substring(pos, start));
			keys.add(text.substring(start + open.length(), end));
			pos = end + close.length();
		}
		parts.add(text.substring(pos));
	}

	/** The keys in order of appearance. */
	public List<String> getKeyList() {
		return keys;
	}

	/** The text with each key replaced by its value; keys without a value are left as they were. */
	public String getText(Map<String, String> values) {
		StringBuilder sb = new StringBuilder(parts.get(0));
		for (int i = 0; i < keys.size(); i++) {
			String v = values.get(keys.get(i));
			sb.append(v != null ? v : open + keys.get(i) + close).append(parts.get(i + 1));
		}
		return sb.toString();
	}
}
