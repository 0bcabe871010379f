package valvadex.agent.stat;

import valvadex.util.ThreadUtil;

/**
 * Sends the agent's statistics tables every 5 seconds.
 */
public class TimingSender extends Thread {
	private static TimingSender instance;

	public static synchronized void startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			instance.setName("ValvaDex-TimingSender");
			instance.setDaemon(true);
			instance.start();
		}
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(5000);
			StatHttpc.getInstance().send();
		}
	}
}
