package valvadex.agent.counter.task;

import java.time.Duration;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The CPU time in ms that this process used since the last cycle.
 */
public class ResProcCPU implements ICounterTask {
	private long last = cpuTime();

	public void process(CounterPack1 p) {
		long now = cpuTime();
		p.cpu_time = now - last;
		last = now;
	}

	private static long cpuTime() {
		return ProcessHandle.current().info().totalCpuDuration().map(Duration::toMillis).orElse(0L);
	}
}
