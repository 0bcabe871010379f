package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfAgentTags {
	// Cloud platform tags, looked up once when on.
	public static boolean kic_enabled = false;

	public static void apply(Configure conf) {
		kic_enabled = conf.getBoolean("kic_enabled", false);
	}
}
