package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.pack.CounterPack1;

/**
 * The transactions ended since the last cycle: count, per second, average ms and errors.
 */
public class ServiceTransaction implements ICounterTask {
	public void process(CounterPack1 p) {
		long[] v = MeterService.getInstance().take();
		p.tx_count = (int) v[0];
		p.tx_tps = v[0] * 1000f / p.collect_interval_ms;
		p.tx_time = v[0] == 0 ? 0 : (int) (v[1] / v[0]);
		p.tx_error = (int) v[2];
	}
}
