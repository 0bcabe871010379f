package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The heap in use and the heap the JVM holds, in bytes.
 */
public class ResProcHeap implements ICounterTask {
	public void process(CounterPack1 p) {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		p.heap_use = heap.getUsed();
		p.heap_tot = heap.getCommitted();
	}
}
