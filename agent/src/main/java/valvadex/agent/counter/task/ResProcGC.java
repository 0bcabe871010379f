package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The garbage collections of all collectors since the last cycle, and their time in ms.
 */
public class ResProcGC implements ICounterTask {
	private long[] last = totals();

	public void process(CounterPack1 p) {
		long[] now = totals();
		p.gc_count = (int) (now[0] - last[0]);
		p.gc_time = now[1] - last[1];
		last = now;
	}

	/**
	 * {count, time} so far; a collector that can't tell (-1) adds nothing.
	 */
	private static long[] totals() {
		long[] t = new long[2];
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			t[0] += Math.max(0, gc.getCollectionCount());
			t[1] += Math.max(0, gc.getCollectionTime());
		}
		return t;
	}
}
