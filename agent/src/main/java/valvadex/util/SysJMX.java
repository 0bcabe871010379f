package valvadex.util;

import java.lang.management.ManagementFactory;

public class SysJMX {
	public static int getProcessPID() {
		return (int) ProcessHandle.current().pid();
	}

	/** The JVM start time in ms. */
	public static long getStartTime() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
}
