package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;
import valvadex.util.HashUtil;

/**
 * JDBC connections of traced requests of TestApp to the PostgreSQL server that .ci/run starts:
 * /pg/open leaves its connection open, /pg/close runs PID on a plain Statement and closes it.
 */
public class PgConnectionIT {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
	static final String PID = "select pg_backend_pid()";

	@TempDir
	Path home;

	@Test
	void connectionLeftOpenIsAnErrorOfItsTransaction() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector, "trace2_dbc_leak_enabled=true")) {
			assertEquals(200, app.get("/pg/open"));
			assertEquals(200, app.get("/pg/close"));
			String error = error(collector.await("TX", "service=/pg/open "));
			collector.await("TEXT", "hash=" + error, "text=CONNECTION_NOT_CLOSE: connection not closed");
			assertEquals("0", error(collector.await("TX", "service=/pg/close ")));
		}
	}

	@Test
	void closeIsAStepAndAPlainStatementRunsThroughTheWrapper() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = AgentRun.app(home, collector, "trace_dbc_close_enabled=true", "trace_stmt_wrap_enabled=true")) {
			assertEquals(200, app.get("/pg/close"));
			String close = "[PgConnection].CLOSE-DBC()";
			collector.await("TEXT", "hash=" + HashUtil.hash(close), "text=" + close);
			collector.await("PROFILE", "{class=SqlStepX hash=" + HashUtil.hash(PID) + " dbc=" + HashUtil.hash(URL) + " ",
					"{class=SqlStepX hash=" + HashUtil.hash(close) + " dbc=" + HashUtil.hash(URL) + " ");
		}
	}

	@Test
	void sqlStepCarriesTheSessionIdOfItsConnection() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector,
				"hook_db_native_enabled=true", "dbc_sid_enabled=true", "trace_stmt_wrap_enabled=true")) {
			assertEquals(200, app.get("/pg/close"));
			String pid = app.await("pg_backend_pid=").replaceAll(".*=", "");
			String profile = collector.await("PROFILE", "hash=" + HashUtil.hash(PID) + " ");
			assertTrue(Pattern.compile("hash=" + HashUtil.hash(PID) + " [^}]* sid=" + pid + " ").matcher(profile).find(), profile);
		}
	}

	static String error(String tx) {
		Matcher m = Pattern.compile(" error=(-?\\d+) ").matcher(tx);
		assertTrue(m.find(), tx);
		return m.group(1);
	}

	public static String pg(String path) throws Exception {
		Connection c = DriverManager.getConnection(URL, "valvadex", "valvadex");
		if (path.equals("/pg/open"))
			return "left open";
		ResultSet rs = c.createStatement().executeQuery(PID);
		rs.next();
		System.out.println("pg_backend_pid=" + rs.getInt(1));
		c.close();
		return "closed";
	}
}
