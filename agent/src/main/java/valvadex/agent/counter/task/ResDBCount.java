package valvadex.agent.counter.task;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The JDBC connections that the agent saw opened and not closed yet.
 */
public class ResDBCount implements ICounterTask {
	private static final AtomicInteger open = new AtomicInteger();

	public static void opened() {
		open.incrementAndGet();
	}

	public static void closed() {
		open.decrementAndGet();
	}

	public void process(CounterPack1 p) {
		p.db_conn = open.get();
	}
}
