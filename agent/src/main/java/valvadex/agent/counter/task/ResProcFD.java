package valvadex.agent.counter.task;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.management.UnixOperatingSystemMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The open file descriptors of the process: from the Unix OS bean, else /proc/self/fd, else 0.
 */
public class ResProcFD implements ICounterTask {
	public void process(CounterPack1 p) {
		try {
			p.fd = (int) ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
		} catch (Throwable t) {
			String[] fds = new File("/proc/self/fd").list();
			p.fd = fds == null ? 0 : fds.length;
		}
	}
}
