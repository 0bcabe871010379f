package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.clickhouse.client.ClickHouseClient;
import com.clickhouse.client.ClickHouseException;
import com.clickhouse.client.ClickHouseNode;
import com.clickhouse.client.ClickHouseProtocol;
import com.clickhouse.client.ClickHouseRequest;
import com.clickhouse.client.ClickHouseResponse;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;
import valvadex.util.HashUtil;

/**
 * SQL steps of traced requests of TestApp, whose /clickhouse and /clickhouse/fail run run() below
 * in the child through the ClickHouse JDBC driver (com.clickhouse.jdbc.internal), and
 * /clickhouse/client runs client(), on the server that .ci/run starts.
 */
public class ClickHouseIT {
	/**
	 * The server (18.16) has no currentUser(), which the driver asks for unless given the server's
	 * version and time zone, nor the driver's default format; its compressed answers come back empty.
	 */
	static final String URL = "jdbc:clickhouse://127.0.0.1:8123/default?server_time_zone=UTC&server_version=18.16.1&compress=0"
			+ "&format=TabSeparatedWithNamesAndTypes&custom_http_params=default_format%3DTabSeparatedWithNamesAndTypes";
	static final String SERVER = "jdbc:clickhouse://127.0.0.1:8123/default";
	static final String INSERT = "INSERT INTO valvadex_it SELECT ?, ?";
	static final String SELECT = "SELECT name FROM valvadex_it WHERE id > ?";

	@TempDir
	Path home;

	@Test
	void preparedInsertAndSelectAreSqlStepsOnTheServer() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector)) {
			assertEquals(200, app.get("/clickhouse"));
			int dbc = HashUtil.hash(SERVER);
			collector.await("TEXT", "hash=" + dbc + " ", "text=" + SERVER);
			collector.await("TEXT", "text=" + INSERT);
			String profile = collector.await("PROFILE", "hash=" + HashUtil.hash(SELECT) + " ");
			assertTrue(profile.contains("hash=" + HashUtil.hash(INSERT) + " dbc=" + dbc + " param=null rows=1 "), profile);
			assertTrue(profile.contains("hash=" + HashUtil.hash(SELECT) + " dbc=" + dbc + " param=null rows=2 "), profile);
		}
	}

	@Test
	void failingUpdateIsASqlErrorAndRethrown() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector)) {
			assertEquals(200, app.get("/clickhouse/fail"));
			app.await("clickhouse java.sql.BatchUpdateException 6");
			// The step after the failed one is traced too: the failed one ended.
			String profile = collector.await("PROFILE", "hash=" + HashUtil.hash(SELECT) + " ");
			Matcher m = Pattern.compile("hash=" + HashUtil.hash(INSERT) + " [^}]* error=(-?\\d+)").matcher(profile);
			assertTrue(m.find() && !m.group(1).equals("0"), profile);
			collector.await("TEXT", "hash=" + m.group(1), "text=java.sql.BatchUpdateException [6]: Code: 6, ");
		}
	}

	@Test
	void clientRequestsAreStepsOfTheirQueryAndAFailedOneEnds() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector)) {
			assertEquals(200, app.get("/clickhouse/client"));
			String profile = collector.await("PROFILE", "hash=" + HashUtil.hash("SELECT 42") + " ");
			Matcher m = Pattern.compile("hash=" + HashUtil.hash("SELEC 1") + " [^}]* error=(-?\\d+)").matcher(profile);
			assertTrue(m.find() && !m.group(1).equals("0"), profile);
		}
	}

	/**
	 * Through the ClickHouse Java client, in sync mode: a failing request with a setting, then a
	 * valid one.
	 */
	public static void client() {
		ClickHouseNode node = ClickHouseNode.of("http://127.0.0.1:8123/default?async=false&compress=0");
		try (ClickHouseClient client = ClickHouseClient.newInstance(ClickHouseProtocol.HTTP)) {
			for (ClickHouseRequest<?> r : List.of(client.read(node).set("max_threads", 2).query("SELEC 1"), client.read(node).query("SELECT 42"))) {
				try (ClickHouseResponse res = r.executeAndWait()) {
				} catch (ClickHouseException e) {
					System.out.println("clickhouse client " + e.getErrorCode());
				}
			}
		}
	}

	/**
	 * Two rows inserted by a prepared insert, or a failing one, then a prepared select of them.
	 */
	public static void run(boolean fail) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL)) {
			Statement st = c.createStatement();
			st.execute("DROP TABLE IF EXISTS valvadex_it");
			st.execute("CREATE TABLE valvadex_it (id Int32, name String) ENGINE = Memory");
			PreparedStatement ps = c.prepareStatement(INSERT);
			try {
				for (int id = 7; id < 9; id++) {
					ps.setString(1, fail ? "x" : "" + id);
					ps.setString(2, "n" + id);
					ps.executeUpdate();
				}
			} catch (SQLException e) {
				System.out.println("clickhouse " + e.getClass().getName() + " " + e.getErrorCode());
			}
			ps = c.prepareStatement(SELECT);
			ps.setInt(1, 0);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				;
		}
	}
}
