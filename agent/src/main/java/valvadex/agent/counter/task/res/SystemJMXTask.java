/*
 * Fills a counter pack with system CPU, process CPU, memory and swap percentages read through a
 * JMX proxy. The proxy is picked once in the constructor by JVM vendor. CPU values are scaled by
 * configured correction factors. A failure partway through leaves the fields already set and skips
 * the rest.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.JmxIBMProxy;
import valvadex.agent.counter.task.res.util.JmxProxy;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class SystemJMXTask implements ICounterTask {
	public JmxProxy jmx;

	public SystemJMXTask() {
		if (SystemUtil.IS_JAVA_IBM) {
			jmx = new JmxIBMProxy();
		} else {
			jmx = new JmxSunProxy();
		}
	}

	public void process(CounterPack1 pack) {
		try {
			pack.cpu = jmx.cpu() * ConfSysMon.correction_factor_cpu;

			pack.cpu_proc = jmx.processCpu() * ConfSysMon.correction_factor_pcpu;

			pack.mem = jmx.mem();

			pack.swap = jmx.swap();
		} catch (Throwable e) {
		}

	}

}
