package valvadex.util;

public class ThreadUtil {
	/** Sleeps; an interrupt ends the sleep and stays set on the thread. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
