package valvadex.agent;

/**
 * Stand-in: settings handed to the agent by a container platform in the full agent. None are
 * given here, so loading them does nothing.
 */
public class ContainerConf {
	public static void load() {
	}
}
