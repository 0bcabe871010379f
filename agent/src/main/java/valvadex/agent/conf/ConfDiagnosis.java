package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDiagnosis {
	public static boolean diagnosis_enabled = false;

	public static void apply(Configure conf) {
		diagnosis_enabled = conf.getBoolean("diagnosis_enabled", false);
	}
}
