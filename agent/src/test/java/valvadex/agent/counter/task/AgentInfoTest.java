package valvadex.agent.counter.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.infra.InfraMetaReader;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;

public class AgentInfoTest {
	@TempDir
	Path home;

	@Test
	void shutdownFileSendsOneEventAndInfraMetaReachesTheBootPack() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			collector.connect(home, "infra_meta_read_dir=" + home);
			Logger.start();
			AgentInfo.info = new ParamPack();
			AgentInfo task = new AgentInfo();
			File shutdown = home.resolve("valvadex_" + ProcessHandle.current().pid() + ".shutdown").toFile();
			shutdown.createNewFile();
			task.process(new CounterPack1());
			assertFalse(shutdown.exists());
			task.process(new CounterPack1());

			// Without an oid the file is refused, and not read again until it is modified.
			File meta = home.resolve("infra.meta").toFile();
			Files.writeString(meta.toPath(), "type=java\n");
			long mtime = meta.lastModified();
			InfraMetaReader.load();
			Files.writeString(meta.toPath(), "oid=5\n");
			meta.setLastModified(mtime);
			InfraMetaReader.load();
			assertNull(ConfInfra.infra_blob);
			meta.setLastModified(mtime + 2000);
			InfraMetaReader.load();
			task.process(new CounterPack1());

			collector.await("PARAM", "id=boot", "infra=oid=5");

			// With the OOM handler in place, a thread that dies still shows its exception on stderr.
			PrintStream err = System.err;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setErr(new PrintStream(out, true));
			try {
				Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); }, "worker-1");
				worker.start();
				worker.join();
			} finally {
				System.setErr(err);
			}
			assertTrue(out.toString().startsWith("Exception in thread \"worker-1\" java.lang.IllegalStateException: worker failed"), out.toString());
			assertEquals(1, collector.lines("EVENT", "title=SILENT_SHUTDOWN").size());
			String log = Files.readString(home.resolve("logs").toFile().listFiles()[0].toPath());
			assertEquals(1, log.split("ParseFail", -1).length - 1, log);
		}
	}
}
