package valvadex.agent.counter.task;

/**
 * Stand-in: the disk use sampling of the full agent. Nothing is sampled here, so starting it does
 * nothing.
 */
public class ThreadDiskUsage {
	public static void startThread() {
	}
}
