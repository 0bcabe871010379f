package valvadex.agent.counter.task.res.util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The figures of JmxProxy on IBM JVMs, which lack com.sun.management: read as attributes of the
 * standard OperatingSystem bean through the platform MBeanServer; 0 where one is missing.
 */
public class JmxIBMProxy implements JmxProxy {
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private final ObjectName os = ManagementFactory.getOperatingSystemMXBean().getObjectName();

	public float cpu() {
		return load("SystemCpuLoad");
	}

	public float processCpu() {
		return load("ProcessCpuLoad");
	}

	public float mem() {
		return percent("TotalPhysicalMemorySize", "FreePhysicalMemorySize");
	}

	public float swap() {
		return percent("TotalSwapSpaceSize", "FreeSwapSpaceSize");
	}

	public long memUseTotal() {
		return used("TotalPhysicalMemorySize", "FreePhysicalMemorySize");
	}

	/**
	 * A load of 0.0 to 1.0 as a percent.
	 */
	private float load(String name) {
		return (float) Math.max(0, get(name) * 100);
	}

	private float percent(String total, String free) {
		double t = get(total);
		return t > 0 ? (float) (used(total, free) * 100 / t) : 0;
	}

	private long used(String total, String free) {
		double t = get(total), f = get(free);
		return t > 0 && f >= 0 ? (long) (t - f) : 0;
	}

	/**
	 * The attribute's value, or -1 when the bean has none.
	 */
	private double get(String name) {
		try {
			return ((Number) server.getAttribute(os, name)).doubleValue();
		} catch (Throwable t) {
			return -1;
		}
	}
}
