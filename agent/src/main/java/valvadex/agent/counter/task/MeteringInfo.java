package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * Stand-in: the usage metering of the full agent. Nothing is metered here, so the pack is left as
 * it is.
 */
public class MeteringInfo implements ICounterTask {
	public void process(CounterPack1 p) {
	}
}
