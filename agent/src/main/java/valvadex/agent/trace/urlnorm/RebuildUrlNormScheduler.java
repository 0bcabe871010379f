package valvadex.agent.trace.urlnorm;

/**
 * Stand-in: the scheduler that rebuilds the URL normalisation tree in the full agent. Nothing is
 * rebuilt here.
 */
public class RebuildUrlNormScheduler {
	public static void checkBuildScanOrReset() {
	}
}
