package valvadex.logsink.std;

import java.io.PrintStream;

import valvadex.agent.conf.ConfLogSink;

/**
 * Sends the lines that the program writes to standard error as LogSink packs of
 * logsink_category_stderr, once logsink_stderr_enabled is on, as StdOutSenderThread does for out.
 */
public class StdErrSenderThread extends StdOutSenderThread {
	private static StdErrSenderThread instance;

	public static synchronized StdErrSenderThread getInstance() {
		if (instance == null)
			instance = new StdErrSenderThread();
		instance.hook();
		return instance;
	}

	private StdErrSenderThread() {
		super("ValvaDex-StdErrSender");
	}

	protected boolean enabled() {
		return ConfLogSink.logsink_stderr_enabled;
	}

	protected String category() {
		return ConfLogSink.logsink_category_stderr;
	}

	protected void replace() {
		System.setErr(new PrintStream(new Tee(System.err), true));
	}
}
