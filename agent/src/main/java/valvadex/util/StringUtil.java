package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class StringUtil {
	/** The part after the last c, or the whole string when c is absent. */
	public static String cutLastString(String s, char c) {
		return s.substring(s.lastIndexOf(c) + 1);
	}

	/** True for null or a string that is blank after trim. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** At most max characters; null stays null. */
	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String truncate(String s, int max) {
		return limiting(s, max);
	}

	/** null stays null. */
	public static String removeWhitespace(String s) {
		return s == null ? null : s.replaceAll("\\s", "");
	}

	/**
	 * Splits on the whole delimiter and drops empty parts; null or empty input gives an empty
	 * array.
	 */
	public static String[] split(String s, String delim) {
		List<String> out = new ArrayList<>();
		if (s != null) {
			for (String part : s.split(Pattern.quote(delim))) {
				if (part.length() > 0)
					out.add(part);
			}
		}
		return out.toArray(new String[0]);
	}

	/**
	 * Splits on any of the delimiter characters and returns the trimmed tokens that are not empty;
	 * null or empty input gives an empty array.
	 */
	public static String[] tokenizer(String s, String delims) {
		List<String> out = new ArrayList<>();
		if (s != null) {
			StringTokenizer t = new StringTokenizer(s, delims);
			while (t.hasMoreTokens()) {
				String token = t.nextToken().trim();
				if (token.length() > 0)
					out.add(token);
			}
		}
		return out.toArray(new String[0]);
	}

	/** "" for null, else the trimmed string. */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}
}
