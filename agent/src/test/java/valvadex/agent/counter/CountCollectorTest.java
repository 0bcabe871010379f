package valvadex.agent.counter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class CountCollectorTest {
	@TempDir
	Path home;

	@Test
	void counterPackCarriesResourcesAndTransactions() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			collector.connect(home, "realtime_interval=1000", "infra_meta_enabled=false");
			TraceContext ended = new TraceContext();
			TraceContextManager.start(ended);
			TxTrace.endTx(ended, null);
			TraceContextManager.start(new TraceContext());

			long t0 = System.currentTimeMillis();
			CountCollector.getInstance();
			String line = collector.await("COUNTER", "tx_count=1", "active_tx_count=1", " cpu=", " gc_count=", " gc_time=");
			assertTrue(System.currentTimeMillis() - t0 < 3500, "late");
			for (String field : new String[] { "mem", "heap_use", "heap_tot", "thread_count", "fd" }) {
				Matcher m = Pattern.compile(" " + field + "=([\\d.]+)").matcher(line);
				assertTrue(m.find() && Double.parseDouble(m.group(1)) > 0, field + " in " + line);
			}
		}
	}
}
