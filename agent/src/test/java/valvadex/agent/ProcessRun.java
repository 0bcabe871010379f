package valvadex.agent;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A process of a test, whose printed lines are kept; with a prefix they are also echoed.
 */
public class ProcessRun implements AutoCloseable {
	protected final Process process;
	private final List<String> lines = new ArrayList<String>();

	protected ProcessRun(List<String> command, String echo) throws IOException {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					if (echo != null)
						System.out.println(echo + line);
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
	}

	/**
	 * The first line printed that holds every given text, waiting up to 30 s for it.
	 */
	public String await(String... texts) {
		long end = System.currentTimeMillis() + 30000;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (holdsAll(line, texts))
						return line;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("no line printed with " + String.join(", ", texts) + "; the last ones:\n"
							+ String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size())));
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

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
