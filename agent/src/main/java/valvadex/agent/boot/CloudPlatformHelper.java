package valvadex.agent.boot;

import valvadex.lang.pack.ParamPack;

/**
 * Stand-in: the cloud platform lookup of the full agent, which asks the platform's metadata
 * address. No address is called here; the check is only marked done.
 */
public class CloudPlatformHelper {
	public static boolean HAS_CHECKED = false;

	public static void update(ParamPack param) {
		HAS_CHECKED = true;
	}
}
