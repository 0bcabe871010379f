package valvadex.agent.infra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;

public class InfraMetaWriterTest {
	@TempDir
	Path home;

	@Test
	void saveWritesIdentitySkipsUnchangedAndWaitsAfterThreeFailures() throws Exception {
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.oname", "meta-agent");
		// Two levels below the nearest folder that exists.
		Path dir = home.resolve("a/b/apm");
		int oid = settings("pcode=3", "infra_meta_write_dir=" + dir);
		InfraMetaWriter.save();
		File f = dir.resolve("3_" + oid + ".meta").toFile();
		String text = Files.readString(f.toPath());
		assertTrue(text.contains("pcode=3\noid=" + oid + "\noname=meta-agent\npid=" + ProcessHandle.current().pid()), text);
		f.delete();
		InfraMetaWriter.save();
		assertFalse(f.exists(), "unchanged, not written again");

		// A new pcode, and a folder that cannot be made under a plain file.
		Files.writeString(home.resolve("plain"), "");
		settings("pcode=4", "infra_meta_write_dir=" + home.resolve("plain/apm"), "infra_meta_write_retry_interval_sec=1");
		for (int i = 0; i < 3; i++)
			InfraMetaWriter.save();
		settings("pcode=4", "infra_meta_write_dir=" + dir, "infra_meta_write_retry_interval_sec=1");
		File g = dir.resolve("4_" + oid + ".meta").toFile();
		InfraMetaWriter.save();
		assertFalse(g.exists(), "waits after three failures");
		Thread.sleep(1100);
		InfraMetaWriter.save();
		assertTrue(g.exists());
	}

	private static int settings(String... lines) throws Exception {
		Files.writeString(Configure.getConfFile().toPath(), String.join("\n", lines));
		Configure.getInstance().reload();
		SecurityMaster.getInstance().init();
		return SecurityMaster.getInstance().OID;
	}
}
