package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvadex.agent.it.TestApp;

/**
 * A child JVM started with the packaged agent on a main class of the tests, the way a user starts
 * a program with it, with valvadex.home in a folder of the test.
 */
public class AgentRun extends ProcessRun {
	/** The port of TestApp, for a run made by app. */
	public int port;

	/**
	 * TestApp with the agent reporting to the collector, ready for requests; settings are added to
	 * the base ones.
	 */
	public static AgentRun app(Path home, CollectorRun collector, String... settings) throws Exception {
		return app(System.getProperty("java.home") + "/bin/java", home, collector, settings);
	}

	/**
	 * The same, run by the given java.
	 */
	public static AgentRun app(String java, Path home, CollectorRun collector, String... settings) throws Exception {
		List<String> s = new ArrayList<String>(List.of("server.port=" + collector.port, "_enable_boot_scan=false"));
		s.addAll(Arrays.asList(settings));
		AgentRun run = new AgentRun(java, home, s, TestApp.class.getName());
		run.port = Integer.parseInt(run.await("ready port=").replaceAll(".*ready port=", ""));
		return run;
	}

	/**
	 * A GET of TestApp; the response status.
	 */
	public int get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		int status = c.getResponseCode();
		c.disconnect();
		return status;
	}

	/**
	 * settings: lines of the child's valvadex.conf; jvmArgs may precede the main class.
	 */
	public AgentRun(String java, Path home, List<String> settings, String... command) throws IOException {
		super(command(java, home, settings, command), "child> ");
	}

	private static List<String> command(String java, Path home, List<String> settings, String... command) throws IOException {
		Files.write(home.resolve("valvadex.conf"), settings);
		List<String> cmd = new ArrayList<String>(Arrays.asList(java,
				"-javaagent:" + new File("target/valvadex.agent.jar").getAbsolutePath(),
				"-Dvalvadex.home=" + home, "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(command));
		return cmd;
	}

	public AgentRun(Path home, List<String> settings, String... command) throws IOException {
		this(System.getProperty("java.home") + "/bin/java", home, settings, command);
	}
}
