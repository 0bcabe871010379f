package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;

public class HttpBodyIT {
	@TempDir
	Path home;

	/**
	 * TestApp with body capture on, and one more setting.
	 */
	AgentRun app(CollectorRun collector, String more) throws Exception {
		return AgentRun.app(home, collector, "instrumentation_http_body_enabled=true", "trace_http_body_enabled=true",
				"trace_http_request_body_step_enabled=true", "trace_http_response_body_step_enabled=true",
				"trace_http_response_header_step_enabled=true", more);
	}

	static byte[] post(AgentRun app, String path, String type, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return c.getInputStream().readAllBytes();
	}

	static String txid(CollectorRun collector, String service) {
		return collector.await("TX", "service=" + service + " ").replaceAll(".* txid=(-?\\d+).*", "$1");
	}

	@Test
	void jsonBodiesAndResponseHeadersAreSteps() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = app(collector, "logsink_http_request_body_enabled=true")) {
			assertEquals("{\"read\":9}", new String(post(app, "/body/json", "application/json", "{\"id\":42}".getBytes())));
			String txid = txid(collector, "/body/json");
			collector.await("PROFILE", "txid=" + txid, "title=HTTP Request Body message={\"id\":42} start",
					"title=HTTP Response Body message={\"read\":9} start", "title=HTTP-RESPONSE-HEADERS message=",
					"Content-Type=application/json\\n");
			collector.await("LOGSINK", "http_data_type=request.body", "@txid=" + txid, "content={\"id\":42}");
		}
	}

	@Test
	void longBodyIsCutAndPngIsNotCaptured() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = app(collector, "trace_http_body_max_size=8")) {
			assertEquals("{\"read\":20}", new String(post(app, "/body/json", "application/json", "{\"name\":\"long body\"}".getBytes())));
			collector.await("PROFILE", "txid=" + txid(collector, "/body/json"), "message={\"name\": ...(truncated) start",
					"message={\"read\": ...(truncated) start");
			byte[] png = new byte[100000];
			new Random(1).nextBytes(png);
			assertArrayEquals(png, post(app, "/body/echo", "image/png", png));
			String profile = collector.await("PROFILE", "txid=" + txid(collector, "/body/echo"), "HTTP-RESPONSE-HEADERS");
			assertFalse(profile.contains("Body"), profile);
		}
	}
}
