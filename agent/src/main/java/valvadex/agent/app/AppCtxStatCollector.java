package valvadex.agent.app;

/**
 * Stand-in: the statistics of the program's application contexts in the full agent. None is
 * gathered here.
 */
public class AppCtxStatCollector {
	public static void update() {
	}
}
