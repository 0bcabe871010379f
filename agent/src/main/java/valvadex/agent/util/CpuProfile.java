package valvadex.agent.util;

/**
 * Stand-in: the CPU profiler of the full agent (debug_cpu_enabled). It profiles nothing here.
 */
public class CpuProfile {
	private static final CpuProfile instance = new CpuProfile();

	public static CpuProfile getInstance() {
		return instance;
	}
}
