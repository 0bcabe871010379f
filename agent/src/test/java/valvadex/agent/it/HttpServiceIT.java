package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

public class HttpServiceIT {
	@TempDir
	Path home;

	@Test
	void eachRequestIsATransaction() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector)) {
			assertEquals(200, app.get("/hello"));
			assertEquals(200, app.get("/other;jsessionid=1"));
			collector.await("TX", "service=/hello ", "status=200", "ipaddr=127.0.0.1", "http_method=GET");
			String tx = collector.await("TX", "service=/other ", "status=200");
			assertTrue(tx.matches(".* elapsed=\\d+ .*"), tx);
		}
	}

	@Test
	void thrownExceptionIsTheErrorWithStatus500() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector)) {
			assertEquals(500, app.get("/fail"));
			String tx = collector.await("TX", "service=/fail ", "status=500");
			Matcher m = Pattern.compile(" error=(-?\\d+) ").matcher(tx);
			assertTrue(m.find(), tx);
			assertNotEquals("0", m.group(1));
			collector.await("TEXT", "hash=" + m.group(1), "text=java.lang.IllegalStateException: boom");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "trace_javax_servlet_enabled=false", "hook_http_enabled=false" })
	void servletTracingOffSendsNoTransaction(String off) throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = AgentRun.app(home, collector, off, "realtime_interval=1000")) {
			int counters = collector.lines("COUNTER").size();
			assertEquals(200, app.get("/hello"));
			// A transaction would be sent before the next counter pack.
			for (int i = 0; i < 100 && collector.lines("COUNTER").size() <= counters; i++)
				Thread.sleep(100);
			assertTrue(collector.lines("COUNTER").size() > counters);
			assertTrue(collector.lines("TX").isEmpty());
		}
	}
}
