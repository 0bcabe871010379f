package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.lang.pack.CounterPack1;

/**
 * The outgoing HTTP calls ended since the last cycle: count, average ms and errors.
 */
public class ServiceHttpCall implements ICounterTask {
	public void process(CounterPack1 p) {
		long[] v = MeterHTTPC.getInstance().take();
		p.httpc_count = (int) v[0];
		p.httpc_time = v[0] == 0 ? 0 : (int) (v[1] / v[0]);
		p.httpc_error = (int) v[2];
	}
}
