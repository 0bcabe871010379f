package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Debug switches (debug_counterpack_*, debug_cpu_enabled).
 */
public class ConfDebug {
	public static boolean debug_counterpack_enabled = false;
	// Packs waiting to be sent, and ms since the collector last answered, that raise the warning.
	public static int debug_counterpack_factor = 1000;
	public static long debug_counterpack_recvtime = 60000;
	public static boolean debug_cpu_enabled = false;

	public static void apply(Configure conf) {
		debug_counterpack_enabled = conf.getBoolean("debug_counterpack_enabled", false);
		debug_counterpack_factor = conf.getInt("debug_counterpack_factor", 1000);
		debug_counterpack_recvtime = conf.getLong("debug_counterpack_recvtime", 60000);
		debug_cpu_enabled = conf.getBoolean("debug_cpu_enabled", false);
	}
}
