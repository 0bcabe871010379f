package valvadex.agent.trace.httpc.urlnorm;

import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.lang.step.HttpcStepX;

/**
 * The plain normalization of the paths of outgoing calls (trace_httpc_normalize_enabled): a
 * segment of digits alone, such as an id, becomes {}, so that calls of one kind share one URL.
 */
public class HttpcUrlNorm {
	private static final Pattern NUMBER = Pattern.compile("(?<=/)\\d+(?=/|$)");

	public static String normalize(String url) {
		if (url == null || !Configure.getInstance().trace_httpc_normalize_enabled)
			return url;
		return NUMBER.matcher(url).replaceAll("{}");
	}

	/**
	 * With profile_origin_httpc_enabled the full agent also keeps the path as it was on the step;
	 * HttpcStepX has no field for it, so here the step is left as it is.
	 */
	public static String normalize(String url, HttpcStepX step) {
		return normalize(url);
	}
}
