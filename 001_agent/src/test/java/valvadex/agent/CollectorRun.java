package valvadex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the stand-in collector (stubs/collector/Collector.java) on a loopback port and keeps the
 * lines it prints.
 */
public class CollectorRun implements AutoCloseable {
	public final int port;
	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	public CollectorRun() throws IOException {
		this(freePort());
	}

	public CollectorRun(int port) throws IOException {
		this.port = port;
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, new File("../stubs/collector/Collector.java").getPath(), Integer.toString(port))
				.redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		await("listening on port " + port);
	}

	/**
	 * Sets this JVM's agent up in home with the given settings and connects it to this collector.
	 */
	public void connect(Path home, String... settings) throws IOException {
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.oname", "test-agent");
		Files.writeString(home.resolve("valvadex.conf"), "server.port=" + port + "\n" + String.join("\n", settings));
		Configure.getInstance().reload();
		SecurityMaster.getInstance().init();
		Configure.TCP_SESSION_ALLOWED = true;
		valvadex.agent.net.TcpSession.getInstance().waitForConnection();
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The first line printed that holds every given text, waiting up to 20 s for it.
	 */
	public String await(String... texts) {
		long end = System.currentTimeMillis() + 20000;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (holdsAll(line, texts))
						return line;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("collector printed no line with " + String.join(", ", texts) + "; it printed:\n" + String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size())));
				try {
					lines.wait(left);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	public List<String> lines(String... texts) {
		List<String> found = new ArrayList<String>();
		synchronized (lines) {
			for (String line : lines) {
				if (holdsAll(line, texts))
					found.add(line);
			}
		}
		return found;
	}

	private static boolean holdsAll(String line, String[] texts) {
		for (String t : texts) {
			if (!line.contains(t))
				return false;
		}
		return true;
	}

	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
