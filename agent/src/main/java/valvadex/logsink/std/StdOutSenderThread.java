package valvadex.logsink.std;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.logsink.fw.QueueThread;

/**
 * Sends the lines that the program writes to standard out as LogSink packs of
 * logsink_category_stdout. Once logsink_stdout_enabled is on, System.out is replaced by a stream
 * that still writes everything to the original one and, while the setting stays on, queues each
 * line (at most logsink_stdout_queue_size waiting) for this thread.
 */
public class StdOutSenderThread extends QueueThread<String> {
	private static StdOutSenderThread instance;

	public static synchronized StdOutSenderThread getInstance() {
		if (instance == null)
			instance = new StdOutSenderThread("ValvaDex-StdOutSender");
		instance.hook();
		return instance;
	}

	protected StdOutSenderThread(String name) {
		super(name, ConfLogSink.logsink_stdout_queue_size);
	}

	protected boolean enabled() {
		return ConfLogSink.logsink_stdout_enabled;
	}

	protected String category() {
		return ConfLogSink.logsink_category_stdout;
	}

	protected void replace() {
		System.setOut(new PrintStream(new Tee(System.out), true));
	}

	/**
	 * Replaces the stream and starts the thread the first time the setting is on. Logger is
	 * loaded before, so that its own lines keep going to the original stream.
	 */
	void hook() {
		if (getState() == State.NEW && enabled()) {
			Logger.println(getName(), "sending lines as " + category());
			replace();
			start();
		}
	}

	protected void handle(String line) {
		LogSinkPack p = new LogSinkPack();
		p.time = System.currentTimeMillis();
		p.category = category();
		p.content = line;
		DataPackSender.sendLogSink(p, false);
	}

	class Tee extends OutputStream {
		private final PrintStream org;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		Tee(PrintStream org) {
			this.org = org;
		}

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			org.write(b, off, len);
			for (int i = off; i < off + len; i++) {
				if (b[i] != '\n') {
					line.write(b[i]);
				} else {
					if (enabled())
						add(line.toString().stripTrailing());
					line.reset();
				}
			}
		}

		public void flush() {
			org.flush();
		}
	}
}
