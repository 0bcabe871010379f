package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

/**
 * Multi-transaction tracing: the headers that link a caller's transaction to the callee's.
 */
public class ConfMTrace {
	// The headers of an outgoing call: this agent, the spec and service, the caller (see
	// TraceContext.transferMTID_CALLERTX) and the W3C traceparent.
	public static final String POID_HEADER = "x-valvadex-poid";
	public static final String SPEC_HEADER = "x-valvadex-spec";
	public static final String CALLER_HEADER = "x-valvadex-caller";
	public static final String TRACEPARENT_HEADER = "traceparent";

	public static boolean mtrace_enabled = false;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = false;
	public static boolean mtrace_traceparent_enabled = true;
	// Percent of transactions that get an mtid when they make their first outgoing call.
	public static int mtrace_rate = 10;
	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
		mtrace_rate = conf.getInt("mtrace_rate", 10);
		mtrace_spec = conf.getValue("mtrace_spec", "");
		mtrace_spec_hash = mtrace_spec.length() == 0 ? 0 : HashUtil.hash(mtrace_spec);
	}
}
