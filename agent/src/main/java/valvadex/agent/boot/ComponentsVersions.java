package valvadex.agent.boot;

/**
 * Stand-in: the versions of the program's libraries that the full agent finds and reports. None
 * is searched or sent here.
 */
public class ComponentsVersions {
	public static void search() {
	}

	public static void send() {
	}
}
