package valvadex.agent.trace;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Events that the agent raises on the collector.
 */
public class Alert {
	public static final int FATAL = 30;

	public static void oom_error(String thread, String message) {
		EventPack e = new EventPack();
		e.title = "OUT_OF_MEMORY";
		e.message = "thread=" + thread + " " + message;
		e.level = FATAL;
		e.status = 1;
		DataPackSender.send(e);
	}
}
