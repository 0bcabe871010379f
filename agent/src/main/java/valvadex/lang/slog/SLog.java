package valvadex.lang.slog;

import valvadex.util.AnsiPrint;

/**
 * Builds one log line of key=value pairs, some of them coloured.
 */
public class SLog {
	private final StringBuilder sb = new StringBuilder();

	public SLog a(String key, Object value) {
		return add(key + "=" + value);
	}

	public SLog red(String key, Object value) {
		return add(AnsiPrint.red(key + "=" + value));
	}

	public SLog green(String key, Object value) {
		return add(AnsiPrint.green(key + "=" + value));
	}

	private SLog add(String s) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(s);
		return this;
	}

	public String str() {
		return sb.toString();
	}
}
