package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;

/**
 * The agent's log: one line per message, with its time and id, to standard out and, once started,
 * to ${valvadex.home}/logs/valvadex-YYYYMMDD.log. A message given with an interval is printed at
 * most once per interval for its id.
 */
public class Logger {
	// Kept at load time, so that lines still reach the console when the program's out is replaced.
	private static final PrintStream console = System.out;
	private static final Map<String, Long> lastTime = new HashMap<String, Long>();
	private static boolean started;
	private static String fileDay;
	private static PrintWriter file;

	public static void start() {
		started = true;
	}

	public static void println(String message) {
		write(null, message, null);
	}

	public static void println(String message, Throwable t) {
		write(null, message, t);
	}

	public static void println(String id, String message) {
		write(id, message, null);
	}

	public static void println(String id, int intervalMs, String message) {
		if (due(id, intervalMs))
			write(id, message, null);
	}

	public static void println(String id, int intervalMs, Throwable t) {
		if (due(id, intervalMs))
			write(id, String.valueOf(t), t);
	}

	public static void println(String id, int intervalMs, String message, Throwable t) {
		if (due(id, intervalMs))
			write(id, message, t);
	}

	public static void red(String message) {
		println(AnsiPrint.red(message));
	}

	public static void yellow(String message) {
		println(AnsiPrint.yellow(message));
	}

	private static boolean due(String id, int intervalMs) {
		long now = System.currentTimeMillis();
		synchronized (lastTime) {
			Long last = lastTime.get(id);
			if (last != null && now - last < intervalMs)
				return false;
			lastTime.put(id, now);
			return true;
		}
	}

	private static synchronized void write(String id, String message, Throwable t) {
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder(DateUtil.timestamp(now)).append(" [valvadex] ");
		if (id != null)
			sb.append('[').append(id).append("] ");
		sb.append(message);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(System.lineSeparator()).append(sw.toString().trim());
		}
		String line = sb.toString();
		console.println(line);
		if (!started)
			return;
		try {
			String day = DateUtil.yyyymmdd(now);
			if (file == null || !day.equals(fileDay)) {
				if (file != null)
					file.close();
				File dir = new File(System.getProperty("valvadex.home", "."), "logs");
				dir.mkdirs();
				file = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(new File(dir, "valvadex-" + day + ".log"), true), StandardCharsets.UTF_8));
				fileDay = day;
			}
			file.println(line.replaceAll("\u001B\\[[;\\d]*m", ""));
			file.flush();
		} catch (Throwable e) {
			file = null;
		}
	}
}
