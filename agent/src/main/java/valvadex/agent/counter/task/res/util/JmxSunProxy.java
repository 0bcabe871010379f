/*
 * Reports host CPU load, process CPU load, physical memory use and swap use as percentages taken
 * from the com.sun OperatingSystemMXBean. The constructor probes the bean once and records in
 * flags which readings work. The read methods return 0 while a flag is off, and most clear their
 * flag when a call throws. A later successful read can switch a flag back on: cpu() re-enables
 * process CPU, and mem() re-probes the memory total.
 */
package valvadex.agent.counter.task.res.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.util.SystemUtil;

/*
  1. Application host 모니터링 정보를 java language 의 JMX 를 통해 얻습니다.
 */

public class JmxSunProxy implements JmxProxy {
	/**
	 * Java 7 corresponds to class-file major version 51.
	 */
	private static final int JAVA_7 = 51;
	boolean isSunJmx;
	boolean isSunProcJmx;
	boolean isSunMemJmx;
	boolean isSunSwapJmx;
	boolean supportsSystemCpu;

	int cores = 1;
	OperatingSystemMXBean bean;

	public JmxSunProxy() {
		try {
			OperatingSystemMXBean tempBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			isSunJmx = true;
			cores=tempBean.getAvailableProcessors();
			if (SystemUtil.majorVersion >= JAVA_7 ) {
				this.supportsSystemCpu = true;
			} else {
				Logger.println("JmxSunProxy", "method getSystemCpuLoad requires java 1.7, hotfix: sigar_enabled=true");
				this.supportsSystemCpu = false;
			}

			try {
				// The JDK returns a negative load when the value is unavailable, so only a
				// non-negative result enables process CPU readings.
				isSunProcJmx = (tempBean.getProcessCpuLoad()>=0);
			} catch (Throwable t) {
				Logger.println("A145", 10 , t.getMessage());
			}

			try {
				isSunMemJmx = (tempBean.getTotalPhysicalMemorySize() > 0);
				isSunSwapJmx = (tempBean.getTotalSwapSpaceSize() > 0);
			} catch (Throwable t) {
				Logger.println("A146", 10, t.getMessage());
			}

			// The bean is kept only once the cast and probes have run; if the cast throws, bean
			// stays null and cpu() returns 0.
			this.bean = tempBean;
		} catch (Throwable t) {
			this.supportsSystemCpu = false;
			Logger.println("A147", 10, t.getMessage());
		}
	}

	public float cpu() {
		if(!supportsSystemCpu) return 0;
		if (bean == null) {
			return 0;
		}
		double cpuUsage;
		try {
			cpuUsage = bean.getSystemCpuLoad();
			if (cpuUsage < 0) {
				return 0; //not supported.
			}
			// A successful system-load read turns process CPU back on after processCpu() switched
			// it off on an exception.
			if (!isSunProcJmx) {
				isSunProcJmx = true;
			}
		} catch (Throwable t) {
			supportsSystemCpu = false;
			return 0;
		}

		// getSystemCpuLoad spans all cores as 0.0 to 1.0, so 0.25 becomes 25.0 and the result
		// never exceeds 100 whatever the core count.
		return (float) (cpuUsage*100); ////to PERCENT, --> to multi-core Max 100
		
	}

	public float processCpu() {
		if(!supportsSystemCpu) return 0;
		if (!isSunProcJmx) {
			return 0;
		}
		try {
			double load = bean.getProcessCpuLoad();
			if (load < 0) {
				return 0; //not supported.
			}
			return (float) load * 100; ////to PERCENT, --> to multi-core Max 100

		} catch (Throwable t) {
			isSunProcJmx = false;
			return 0;
		}
	}

	public float mem() {
		// While off, this call only re-probes the total so that the next call can report; it still
		// returns 0 now.
		if (!isSunMemJmx) {
			try {
				isSunMemJmx = bean.getTotalPhysicalMemorySize()>0;
			} catch (Throwable t) {
				isSunMemJmx=false;
			}
			return 0; //not supported.
		}
		try {
			long total = bean.getTotalPhysicalMemorySize();
			long free = bean.getFreePhysicalMemorySize();

			// For example, a total of 16 GB with 4 GB free gives 12 * 100 / 16 = 75.0.
			return (total - free) * 100.0f / total;

		} catch (Throwable t) {
			isSunMemJmx = false;
		}
		return 0;
	}

	public long memUseTotal() {
		
		try {
			long total = bean.getTotalPhysicalMemorySize();
			long free = bean.getFreePhysicalMemorySize();

			return (total - free) ;

		} catch (Throwable t) {
		}
		return 0;
	}

	public float swap() {
		long total = 0, free = 0;
		try {
			total = bean.getTotalSwapSpaceSize();
			free = bean.getFreeSwapSpaceSize();
			// A total of 0 means no swap is configured, and returning here avoids dividing by
			// zero.
			if (total <= 0) {
				return 0;
			}
		} catch (Throwable t) {
			return 0;
		}

		return (total - free) * 100.0f / total;
	}

	public static void main(String args[]) {
		System.out.println(new JmxSunProxy().mem());
		System.out.println(new JmxSunProxy().swap());
	}

}
