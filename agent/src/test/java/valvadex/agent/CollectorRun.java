package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs the stand-in collector (stubs/collector/Collector.java) on a port of this machine.
 */
public class CollectorRun extends ProcessRun {
	public final int port;

	public CollectorRun() throws IOException {
		this(freePort());
	}

	public CollectorRun(int port) throws IOException {
		super(List.of(System.getProperty("java.home") + "/bin/java", new File("../stubs/collector/Collector.java").getPath(),
				Integer.toString(port)), null);
		this.port = port;
		await("listening on port " + port);
	}

	/**
	 * Sets this JVM's agent up in home with the given settings and connects it to this collector.
	 */
	public void connect(Path home, String... settings) throws IOException {
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.oname", "test-agent");
		Files.writeString(home.resolve("valvadex.conf"), "server.port=" + port + "\n" + String.join("\n", settings));
		Configure.getInstance().reload();
		SecurityMaster.getInstance().init();
		Configure.TCP_SESSION_ALLOWED = true;
		valvadex.agent.net.TcpSession.getInstance().waitForConnection();
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
