package valvadex.agent.counter.task;

import valvadex.agent.counter.Fix5SecCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;

/**
 * The transactions running now, and the most seen running since the last cycle.
 */
public class ServiceActiveTransaction implements ICounterTask {
	public void process(CounterPack1 p) {
		p.active_tx_count = TraceContextManager.getActiveCount();
		p.active_tx_peak = Math.max(p.active_tx_count, Fix5SecCollector.getInstance().takePeak());
	}
}
