package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

public class AgentStartIT {
	@TempDir
	Path home;

	@Test
	void agentNamesItselfSendsBootAndCountersAndSignalsShutdown() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun child = new AgentRun(home, List.of("server.port=" + collector.port, "_enable_boot_scan=false",
						"realtime_interval=2000"), "-Xmx64m", SmallMain.class.getName(), "6000")) {
			collector.await("PARAM", "id=hello", "oname=java-");
			collector.await("PARAM", "id=boot", "java.version=" + System.getProperty("java.version"),
					"valvadex.boot.start=premain", "-Xmx=64m", "valvadex.version=1.0.0");
			collector.await("COUNTER");
			assertEquals(0, child.waitFor());
			collector.await("PARAM", "id=shutdown");
			String[] logs = new File(home.toFile(), "logs").list();
			assertTrue(logs != null && logs.length == 1 && logs[0].matches("valvadex-\\d{8}\\.log"));
		}
	}

	@Test
	void shutdownSettingStopsTheLoad() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun child = new AgentRun(home, List.of("server.port=" + collector.port, "shutdown=true", "_enable_boot_scan=false"),
						SmallMain.class.getName(), "5000")) {
			child.await("small main ran");
			assertEquals(0, child.waitFor());
			Thread.sleep(1000);
			assertTrue(collector.lines("PARAM").isEmpty());
			assertFalse(new File(home.toFile(), "logs").exists());
		}
	}

	@Test
	void bootModuleOpenOpensJavaLang() throws Exception {
		try (AgentRun child = new AgentRun(home, List.of("server.port=" + CollectorRun.freePort(),
				"_enable_boot_module_open=true"), SmallMain.class.getName(), "1000")) {
			child.await("opened: java.base/java.lang -> agent module");
		}
	}
}
