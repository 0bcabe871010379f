package valvadex.agent.counter.task;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The distinct client addresses of HTTP transactions since the last cycle.
 */
public class RealtimeUser implements ICounterTask {
	private static final Set<String> users = new HashSet<String>();

	public static void add(String ipaddr) {
		synchronized (users) {
			users.add(ipaddr);
		}
	}

	public void process(CounterPack1 p) {
		synchronized (users) {
			p.realtime_user = users.size();
			users.clear();
		}
	}
}
