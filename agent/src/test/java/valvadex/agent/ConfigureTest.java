package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;

public class ConfigureTest {
	@TempDir
	Path home;

	@Test
	void settingsReachEveryConfClassAndChangesAreWatched() throws Exception {
		System.setProperty("valvadex.home", home.toString());
		File file = home.resolve("valvadex.conf").toFile();
		Files.writeString(file.toPath(), String.join("\n",
				"trace_sql_param_enabled=true",
				"logsink_enabled=true",
				"logsink_rt_enabled=true",
				"hook_ignore_classes=com.example.A, com.example.B",
				"hook_httpc_name_patterns=com.example.Client.call",
				"instrumentation_http_body_enabled=true",
				"infra_meta_read_dir=" + home,
				"transaction_enabled=false"));
		Configure conf = Configure.getInstance();
		conf.reload();

		// trace_ wins over the profile_ key that ConfTrace names.
		assertTrue(ConfTrace.trace_sql_param_enabled);
		// Derived: the per-type flag follows logsink_rt_enabled, which needs logsink_enabled.
		assertTrue(ConfLogSink.logsink_rt_dbc_ok_enabled);
		assertTrue(ConfHook.hook_ignore_classes.hasKey("com/example/B"));
		assertTrue(ConfInstrumentation.instrumentation_http_body_enabled);
		assertEquals(home.toString(), ConfInfra.infra_meta_read_dir);
		// Configure's own field is set before ConfTrace reads it.
		assertFalse(ConfTrace.trace_javax_servlet_enabled);
		// The hook signature is made of the settings just read, so reading them again keeps it.
		int signature = ConfHook.getHookSignature();
		conf.reload();
		assertEquals(signature, ConfHook.getHookSignature());

		Files.writeString(file.toPath(), "logsink_rt_enabled=true\n");
		file.setLastModified(file.lastModified() + 5000);
		long end = System.currentTimeMillis() + 15000;
		while (ConfLogSink.logsink_rt_dbc_ok_enabled && System.currentTimeMillis() < end)
			Thread.sleep(200);
		// Without logsink_enabled the derived flags go off again, and removed keys fall back.
		assertFalse(ConfLogSink.logsink_rt_dbc_ok_enabled);
		assertFalse(ConfTrace.trace_sql_param_enabled);
		assertEquals(0, ConfHook.hook_ignore_classes.size());
		assertTrue(ConfTrace.trace_javax_servlet_enabled);
	}
}
