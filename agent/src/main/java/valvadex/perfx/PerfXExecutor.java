package valvadex.perfx;

/**
 * Stand-in: the extra performance probes of the full agent. None runs here, so starting them
 * does nothing.
 */
public class PerfXExecutor {
	public static void start() {
	}
}
