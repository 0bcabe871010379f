package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * System monitoring: CPU correction factors and the OOM event.
 */
public class ConfSysMon {
	public static float correction_factor_cpu = 1.0f;
	public static float correction_factor_pcpu = 1.0f;
	public static boolean event_oom_enabled = true;

	public static void apply(Configure conf) {
		correction_factor_cpu = Float.parseFloat(conf.getValue("correction_factor_cpu", "1.0"));
		correction_factor_pcpu = Float.parseFloat(conf.getValue("correction_factor_pcpu", "1.0"));
		event_oom_enabled = conf.getBoolean("event_oom_enabled", true);
	}
}
