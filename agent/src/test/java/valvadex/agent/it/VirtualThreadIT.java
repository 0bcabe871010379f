package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

/**
 * Virtual threads need a JDK 21 or later: the child runs on one found under /usr/lib/jvm.
 */
public class VirtualThreadIT {
	@TempDir
	Path home;

	@Test
	void requestVirtualThreadsAreChildTransactions() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = app(collector, true)) {
			assertEquals(200, app.get("/vthreads"));
			String tx = collector.await("TX", "service=/vthreads ");
			String mtid = field(tx, "mtid");
			assertNotEquals("0", mtid);
			String[] child = { "TX", "service=VirtualThread ", " mtid=" + mtid + " ", "caller_txid=" + field(tx, "txid") + " " };
			// The threads end before the request does, so their transactions come first.
			List<String> children = collector.lines(child);
			assertEquals(2, children.size());
			for (String c : children)
				collector.await("PROFILE", "txid=" + field(c, "txid") + " ", "class=MessageStepX", "title=vthread");
		}
	}

	@Test
	void threadOutsideTransactionOrSettingOffAddsNothing() throws Exception {
		for (String query : new String[] { "?outside", "" }) {
			try (CollectorRun collector = new CollectorRun(); AgentRun app = app(collector, !query.isEmpty())) {
				assertEquals(200, app.get("/vthreads" + query));
				// A child transaction is sent before its parent's.
				collector.await("TX", "service=/vthreads ");
				assertTrue(collector.lines("service=VirtualThread").isEmpty());
			}
		}
	}

	/**
	 * TestApp on a JDK 21 or later, with the virtual thread setting; when on, ready once the agent
	 * has rewritten VirtualThread.
	 */
	private AgentRun app(CollectorRun collector, boolean on) throws Exception {
		String java;
		try (Stream<Path> jdks = Files.list(Path.of("/usr/lib/jvm"))) {
			java = jdks.filter(j -> release(j) >= 21).findFirst()
					.orElseThrow(() -> new AssertionError("no JDK 21 or later under /usr/lib/jvm")) + "/bin/java";
		}
		AgentRun run = AgentRun.app(java, home, collector, "instrumentation_virtualthread_enabled=" + on);
		if (on)
			run.await("VirtualThread trace enabled");
		return run;
	}

	private static int release(Path jdk) {
		try {
			Matcher m = Pattern.compile("JAVA_VERSION=\"(\\d+)").matcher(Files.readString(jdk.resolve("release")));
			return m.find() ? Integer.parseInt(m.group(1)) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String field(String line, String name) {
		Matcher m = Pattern.compile(" " + name + "=(-?\\d+)").matcher(line);
		assertTrue(m.find(), line);
		return m.group(1);
	}
}
