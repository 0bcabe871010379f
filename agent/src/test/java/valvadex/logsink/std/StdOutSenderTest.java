package valvadex.logsink.std;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.CollectorRun;

public class StdOutSenderTest {
	@TempDir
	Path home;

	@Test
	void printedLineArrivesAsLogSinkAndIsStillPrinted() throws Exception {
		try (CollectorRun collector = new CollectorRun()) {
			// logsink_enabled also turns the zip thread on, so the line comes inside a zip pack.
			collector.connect(home, "logsink_enabled=true", "logsink_stdout_enabled=true", "logsink_zip_min_size=10");
			PrintStream original = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				StdOutSenderThread.getInstance();
				System.out.println("hello from the program");
			} finally {
				System.setOut(original);
			}
			assertTrue(printed.toString().contains("hello from the program\n"), printed.toString());
			collector.await("ZIP", "count=1");
			collector.await("LOGSINK", "category=AppStdOut", "content=hello from the program");
		}
	}
}
