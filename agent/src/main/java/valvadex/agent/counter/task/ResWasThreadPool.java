package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The busy and the most threads of the container's request thread pools, read from the beans of
 * Tomcat (domain Catalina, or Tomcat when embedded) and Jetty; nothing when there is none.
 */
public class ResWasThreadPool implements ICounterTask {
	public void process(CounterPack1 p) {
		add(p, "*:type=ThreadPool,name=*", "currentThreadsBusy");
		add(p, "org.eclipse.jetty.util.thread:type=queuedthreadpool,*", "busyThreads");
	}

	private static void add(CounterPack1 p, String pattern, String busy) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			for (ObjectName n : server.queryNames(new ObjectName(pattern), null)) {
				p.tp_busy += ((Number) server.getAttribute(n, busy)).intValue();
				p.tp_max += ((Number) server.getAttribute(n, "maxThreads")).intValue();
			}
		} catch (Exception e) {
		}
	}
}
