package valvadex.agent.counter;

import valvadex.agent.trace.TraceContextManager;
import valvadex.util.ThreadUtil;

/**
 * Samples the number of running transactions every 5 seconds and keeps the peak of the samples.
 */
public class Fix5SecCollector extends Thread {
	private static Fix5SecCollector instance;

	public static synchronized Fix5SecCollector getInstance() {
		if (instance == null) {
			instance = new Fix5SecCollector();
			instance.setName("ValvaDex-Fix5SecCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private int peak;

	public void run() {
		while (true) {
			ThreadUtil.sleep(5000);
			int n = TraceContextManager.getActiveCount();
			synchronized (this) {
				peak = Math.max(peak, n);
			}
		}
	}

	/**
	 * The peak since the last call, starting a new one.
	 */
	public synchronized int takePeak() {
		int p = peak;
		peak = 0;
		return p;
	}
}
