package valvadex.agent.counter.task.res.util;

/**
 * The host's CPU, memory and swap use in percent, as the management beans of a JVM vendor give
 * them.
 */
public interface JmxProxy {
	float cpu();

	float processCpu();

	float mem();

	float swap();

	/**
	 * Used physical memory in bytes.
	 */
	long memUseTotal();
}
