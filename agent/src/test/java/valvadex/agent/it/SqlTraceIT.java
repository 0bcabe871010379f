package valvadex.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.AgentRun;
import valvadex.agent.CollectorRun;
import valvadex.util.HashUtil;

/**
 * SQL steps of traced requests of TestApp, whose /sql and /oracle run h2() and oracle() below in
 * the child.
 */
public class SqlTraceIT {
	static final String SELECT = "SELECT name FROM t WHERE id = ?";
	static final String INSERT = "INSERT INTO t VALUES (?, 'again')";
	static final String H2 = "hook_jdbc_pstmt_classes=org.h2.jdbc.JdbcPreparedStatement";

	@TempDir
	Path home;

	@Test
	void oracleWrappersAreRewrittenAndTheWrapperRecordsItsParameters() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector, "profile_sql_param_enabled=true")) {
			assertEquals(200, app.get("/oracle"));
			collector.await("PROFILE", "{class=SqlStepX hash=0 ", " param=7,x ");
		}
	}

	@Test
	void h2PreparedSelectAndFailingInsertAreSqlSteps() throws Exception {
		try (CollectorRun collector = new CollectorRun(); AgentRun app = AgentRun.app(home, collector,
				"profile_sql_param_enabled=true", H2, "hook_jdbc_rs_classes=org.h2.jdbc.JdbcResultSet")) {
			assertEquals(200, app.get("/sql"));
			int select = HashUtil.hash(SELECT);
			collector.await("TEXT", "hash=" + select, "text=" + SELECT);
			String profile = collector.await("PROFILE", "hash=" + select + " ");
			assertTrue(Pattern.compile("hash=" + select + " dbc=-?\\d+ param=7 rows=1 ").matcher(profile).find(), profile);
			Matcher m = Pattern.compile("hash=" + HashUtil.hash(INSERT) + " [^}]* error=(-?\\d+)").matcher(profile);
			assertTrue(m.find() && !m.group(1).equals("0"), profile);
			collector.await("TEXT", "hash=" + m.group(1), "text=org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException [23505]: ");
		}
	}

	@Test
	void dbsqlHookOffLeavesH2Unchanged() throws Exception {
		try (CollectorRun collector = new CollectorRun();
				AgentRun app = AgentRun.app(home, collector, H2, "hook_dbsql_enabled=false")) {
			assertEquals(200, app.get("/sql"));
			app.await("h2 unchanged");
			collector.await("PROFILE");
			assertTrue(collector.lines("SqlStepX").isEmpty());
		}
	}

	public static String h2() throws Exception {
		try {
			org.h2.jdbc.JdbcPreparedStatement.class.getField("_wsqlparam_");
		} catch (NoSuchFieldException e) {
			System.out.println("h2 unchanged");
		}
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:it")) {
			c.createStatement().execute("CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR)");
			c.createStatement().execute("INSERT INTO t VALUES (7, 'seven'), (8, 'eight')");
			PreparedStatement ps = c.prepareStatement(SELECT);
			ps.setInt(1, 7);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				;
			ps = c.prepareStatement(INSERT);
			ps.setInt(1, 7);
			ps.executeUpdate();
		} catch (SQLException e) {
			return "error " + e.getErrorCode();
		}
		return "no error";
	}

	/**
	 * Loads and verifies the rewritten Oracle classes, then runs a prepared-statement wrapper
	 * around a stand-in inner statement, since no Oracle server can be had.
	 */
	public static String oracle() throws Exception {
		for (String c : new String[] { "OraclePreparedStatement", "OraclePreparedStatementWrapper", "OracleCallableStatementWrapper" })
			Class.forName("oracle.jdbc.driver." + c).getDeclaredField("_wsqlparam_");
		Class<?> w = Class.forName("oracle.jdbc.driver.OraclePreparedStatementWrapper");
		Object inner = Proxy.newProxyInstance(w.getClassLoader(), new Class<?>[] { oracle.jdbc.internal.OraclePreparedStatement.class,
				Class.forName("oracle.jdbc.driver.Wrappable") }, (p, m, a) -> m.getReturnType() == int.class ? 0 : null);
		Constructor<?> k = w.getDeclaredConstructor(oracle.jdbc.OraclePreparedStatement.class);
		k.setAccessible(true);
		PreparedStatement ps = (PreparedStatement) k.newInstance(inner);
		ps.setInt(1, 7);
		ps.setString(2, "x");
		ps.executeQuery();
		return "oracle ok";
	}
}
