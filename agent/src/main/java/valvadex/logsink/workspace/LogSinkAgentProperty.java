package valvadex.logsink.workspace;

/**
 * Stand-in: the log sink settings that the full agent reports to the collector. Nothing is sent
 * here.
 */
public class LogSinkAgentProperty {
	public static void send() {
	}
}
