package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

public class HttpServiceIT {
	@TempDir
	Path home;

	/**
	 * Starts TestApp with the agent and returns its port.
	 */
	static int startApp(AgentRun app) throws InterruptedException {
		return Integer.parseInt(app.await("ready port=").replaceAll(".*ready port=", ""));
	}

	static List<String> settings(CollectorRun collector, String... more) {
		List<String> s = new ArrayList<String>(List.of("server.port=" + collector.port, "_enable_boot_scan=false"));
		s.addAll(Arrays.asList(more));
		return s;
	}

	static int get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int status = c.getResponseCode();
		c.disconnect();
		return status;
	}

	@Test
	void eachRequestIsATransaction() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = new AgentRun(home, settings(collector), TestApp.class.getName())) {
			int port = startApp(app);
			assertEquals(200, get(port, "/hello"));
			assertEquals(200, get(port, "/other;jsessionid=1"));
			collector.await("TX", "service=/hello ", "status=200", "ipaddr=127.0.0.1", "http_method=GET");
			String tx = collector.await("TX", "service=/other ", "status=200");
			assertTrue(tx.matches(".* elapsed=\\d+ .*"), tx);
		}
	}

	@Test
	void thrownExceptionIsTheErrorWithStatus500() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = new AgentRun(home, settings(collector), TestApp.class.getName())) {
			int port = startApp(app);
			assertEquals(500, get(port, "/fail"));
			String tx = collector.await("TX", "service=/fail ", "status=500");
			Matcher m = Pattern.compile(" error=(-?\\d+) ").matcher(tx);
			assertTrue(m.find(), tx);
			assertNotEquals("0", m.group(1));
			collector.await("TEXT", "hash=" + m.group(1), "text=java.lang.IllegalStateException: boom");
		}
	}

	@Test
	void servletTracingOffSendsNoTransaction() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = new AgentRun(home, settings(collector, "trace_javax_servlet_enabled=false",
						"realtime_interval=1000"), TestApp.class.getName())) {
			int port = startApp(app);
			int counters = collector.lines("COUNTER").size();
			assertEquals(200, get(port, "/hello"));
			// A transaction would be sent before the next counter pack.
			for (int i = 0; i < 100 && collector.lines("COUNTER").size() <= counters; i++)
				Thread.sleep(100);
			assertTrue(collector.lines("COUNTER").size() > counters);
			assertTrue(collector.lines("TX").isEmpty());
		}
	}
}
