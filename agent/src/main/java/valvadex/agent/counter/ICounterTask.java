package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * A part of the counter pack that CountCollector builds every realtime_interval.
 */
public interface ICounterTask {
	void process(CounterPack1 p);
}
