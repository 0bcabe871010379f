package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

public class JdkHttpClientIT {
	@TempDir
	Path home;

	static String field(String line, String name) {
		Matcher m = Pattern.compile("[ {]" + name + "=(-?\\d+)").matcher(line);
		assertTrue(m.find(), name + " in " + line);
		return m.group(1);
	}

	@Test
	void sendIsAStepAndTellsTheCalleeItsCaller() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = AgentRun.app(home, collector, "mtrace_enabled=true", "mtrace_rate=100")) {
			assertEquals(200, app.get("/httpc/send"));
			String tx = collector.await("TX", "service=/httpc/send ", "httpc_count=1");
			long txid = Long.parseLong(field(tx, "txid")), mtid = Long.parseLong(field(tx, "mtid"));
			String step = collector.await("PROFILE", "txid=" + txid + " ", "class=HttpcStepX", " status=200", " port=" + app.port + " ");
			assertTrue(step.matches(".*HttpcStepX[^}]* elapsed=\\d+ .*"), step);
			collector.await("TEXT", "hash=" + field(step, "url") + " ", "text=/httpc/callee/{}");
			collector.await("TEXT", "hash=" + field(step, "host") + " ", "text=127.0.0.1");
			long stepId = Long.parseLong(field(step, "stepId"));
			String got = app.await("callee got ");
			assertTrue(got.contains(" x-valvadex-caller=" + Long.toHexString(mtid) + ",1," + Long.toHexString(txid) + "," + Long.toHexString(stepId)), got);
			assertTrue(got.contains(String.format(" traceparent=00-%016x%016x-%016x-01", 0, mtid, stepId)), got);
			assertTrue(got.contains(" x-valvadex-poid="), got);
			collector.await("TX", "service=/httpc/callee/7 ", " mtid=" + mtid + " ", " caller_txid=" + txid + " ");
		}
	}

	@Test
	void sendAsyncStepEndsWithTheAnswerAndACallWithoutMtidOrOutsideAddsLess() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = AgentRun.app(home, collector, "mtrace_enabled=true", "mtrace_rate=0")) {
			assertEquals(200, app.get("/httpc/async"));
			String tx = collector.await("TX", "service=/httpc/async ", "httpc_count=1");
			String step = collector.await("PROFILE", "txid=" + field(tx, "txid") + " ", "class=HttpcStepX", " status=404", " port=" + app.port + " ");
			assertTrue(step.matches(".*HttpcStepX[^}]* elapsed=\\d+ .*"), step);
			collector.await("TEXT", "hash=" + field(step, "url") + " ", "text=/httpc/missing/{}");
			assertNotEquals("0", field(step, "error"));
			collector.await("TEXT", "hash=" + field(step, "error") + " ", "text=HTTPC_ERROR: Not Found(status 404)");

			assertEquals(200, app.get("/httpc/outside"));
			assertFalse(app.await("callee got ").contains("x-valvadex"));
			tx = collector.await("TX", "service=/httpc/outside ", "httpc_count=0");
			assertFalse(collector.await("PROFILE", "txid=" + field(tx, "txid") + " ").contains("HttpcStepX"));

			// A transaction that drew no mtid sends no traceparent.
			assertEquals(200, app.get("/httpc/send"));
			assertFalse(app.await("callee got ", "x-valvadex-poid=").contains("traceparent"));
		}
	}
}
