package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Versions of the data formats sent to the collector.
 */
public class ConfVersion {
	public static int trace_httpc_version = 2;

	public static void apply(Configure conf) {
		trace_httpc_version = conf.getInt("trace_httpc_version", 2);
	}
}
