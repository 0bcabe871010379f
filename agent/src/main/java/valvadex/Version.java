package valvadex;

/**
 * The agent's version, sent in the boot pack and written to the infra meta file.
 */
public class Version {
	private static final String VERSION = "1.0.0";
	private static final String BUILD = "20261212";

	public static String getVersion() {
		return VERSION;
	}

	public static String getFullVersion() {
		return VERSION + "." + BUILD;
	}
}
