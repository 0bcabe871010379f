package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfOpenMx {
	public static boolean openmx_enabled = false;

	public static void apply(Configure conf) {
		openmx_enabled = conf.getBoolean("openmx_enabled", false);
	}
}
