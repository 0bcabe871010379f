package valvadex.util;

/**
 * Tolerant conversions: null and text that does not parse give 0.
 */
public class CastUtil {
	public static int cint(Object o) {
		return (int) clong(o);
	}

	public static long clong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
