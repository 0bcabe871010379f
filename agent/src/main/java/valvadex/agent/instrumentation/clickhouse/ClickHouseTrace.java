package valvadex.agent.instrumentation.clickhouse;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.util.HashUtil;

/**
 * ClickHouse tracing, called from the rewritten driver classes through TraceSQL. The client's
 * execute names the server (jdbc:clickhouse://host:port/database, the step's dbc) of the JDBC
 * statement's step that runs it, or is a step of its own outside one. No step starts while
 * trace_clickhouse_enabled is off.
 */
public class ClickHouseTrace {
	/**
	 * The first of a request's statements (a List of String), or null.
	 */
	public static String extractFirstStatement(Object statements) {
		List<?> list = (List<?>) statements;
		return list == null || list.isEmpty() ? null : (String) list.get(0);
	}

	public static Object startNativeExecute(String sql, String host, int port, String db) {
		if (!ConfTrace.trace_clickhouse_enabled)
			return null;
		String url = "jdbc:clickhouse://" + host + ":" + port + "/" + (db == null ? "" : db);
		if (ConfTrace.debug_clickhouse_enabled)
			Logger.println("ClickHouse", url + " " + sql);
		int dbc = HashUtil.hash(url);
		DataTextAgent.DbcUrlMap.add(dbc, url);
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && ctx.sql_step != null) {
			ctx.sql_step.dbc = dbc;
			return null;
		}
		ctx = (TraceContext) TraceSQL.start(null, sql);
		if (ctx != null)
			ctx.sql_step.dbc = dbc;
		return ctx;
	}

	public static void endNativeExecute(Object stat) {
		TraceSQL.end(stat, null, null);
	}

	public static void endNativeExecuteError(Object stat, Throwable thr) {
		TraceSQL.end(stat, null, thr);
	}

	/**
	 * The update of a prepared statement, with the SQL text it was made with unless its
	 * _wsqlparam_ has it (and its parameters).
	 */
	public static Object startExecuteUpdate(Object stmt, String sql) {
		if (!ConfTrace.trace_clickhouse_enabled)
			return null;
		SqlParameter p = TraceSQL.param(stmt);
		return p == null || p.sql == null ? TraceSQL.start(stmt, sql) : TraceSQL.start(stmt);
	}

	public static void endExecuteUpdate(int rows, Object stat) {
		TraceSQL.end(stat, rows, null);
	}

	public static void endExecuteUpdateError(Object stat, Throwable thr) {
		TraceSQL.end(stat, null, thr);
	}

	/**
	 * A statement that a connection prepared from the SQL text.
	 */
	public static void prepareSql(Object stmt, String sql) {
		TraceSQL.prepare(stmt, TraceSQL.param(stmt), sql);
	}
}
