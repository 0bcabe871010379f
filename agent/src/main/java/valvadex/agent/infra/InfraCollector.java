/*
 * Puts the current infra blob held in ConfInfra.infra_blob into a parameter pack under key "infra"
 * when infra metadata is enabled; a null blob is sent as an empty string.
 */
package valvadex.agent.infra;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInfra;
import valvadex.lang.pack.ParamPack;

public class InfraCollector {

	public static void collect(ParamPack param) {
		if (!ConfInfra.infra_meta_enabled)
			return;

		String blob = ConfInfra.infra_blob;
		String v = blob == null ? "" : blob;

		param.put("infra", v);

		if (ConfInfra.debug_infra_meta_enabled) {
			Logger.println("InfraMeta", "collect put: infra=" + v);
		}
	}
}
