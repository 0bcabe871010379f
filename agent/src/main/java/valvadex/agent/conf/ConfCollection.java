package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfCollection {
	public static String collection_nonstatic_holders = "";

	public static void apply(Configure conf) {
		collection_nonstatic_holders = conf.getValue("collection_nonstatic_holders", "");
	}
}
