package valvadex.agent.trace.sql;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.asm.weaving.AddNewClass;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * SQL tracing, called from the rewritten JDBC classes. A statement run in the current thread's
 * transaction is a SqlStepX of it; one run outside any transaction adds nothing, and one run while
 * another runs (a wrapper's inner statement) is part of that one.
 */
public class TraceSQL {
	/**
	 * The program's side of SQL tracing: valvadex.xtra.sql.SqlTrace, or the defaults when it cannot
	 * be made.
	 */
	public static ISqlTrace isql = load();

	/**
	 * The valvadex.xtra.sql classes need java.sql, which the boot class path lacks: they are
	 * defined from the agent's jar in the system class loader, each after those it extends.
	 */
	private static ISqlTrace load() {
		try {
			Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
			for (String c : new String[] { "WrStatement", "WrPreparedStatement", "WrCallableStatement", "JdbcUrls", "DBSidUtil",
					"DetectSimpleConnection", "SqlTrace" }) {
				try (InputStream in = TraceSQL.class.getResourceAsStream("/valvadex/xtra/sql/" + c + ".class")) {
					classes.put("valvadex.xtra.sql." + c, FileUtil.readAll(in));
				}
			}
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			AddNewClass.addToClassLoader(loader, classes);
			return (ISqlTrace) Class.forName("valvadex.xtra.sql.SqlTrace", true, loader).getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			Logger.println("TR-SQL", "no SqlTrace: " + t);
			return new ISqlTrace() {
			};
		}
	}

	/**
	 * The end of a JDBC driver's connect: the connection's URL hash and the open are recorded, and
	 * while a setting asks for it the program gets the wrapper (DetectSimpleConnection).
	 */
	public static Object dbcOpen(Object conn) {
		if (conn == null)
			return null;
		ResDBCount.opened();
		int dbc = isql.getHashKey(conn);
		TraceContext ctx = TraceContextManager.getLocalContext();
		Configure conf = Configure.getInstance();
		if (conf.trace2_dbc_leak_enabled || conf.trace_dbc_close_enabled || conf.trace_stmt_wrap_enabled
				|| conf.trace_pstmt_wrap_enabled || conf.trace_cstmt_wrap_enabled)
			return isql.wrapConnection(conn, dbc, ctx == null ? 0 : ctx.service_hash);
		return conn;
	}

	/**
	 * The start of a rewritten connection's nativeSQL: the texts of AsmSQL ask the connection, not
	 * the database. valvadex is answered by ok, with the connection's hash put in conMap, and
	 * valvadex_dbtype by the connection class's DBType code; for any other text, null.
	 */
	public static String nativeSQL(Object conn, String sql, int dbtype) {
		if (sql == AsmSQL.valvadex) {
			AsmSQL.conMap.set(System.identityHashCode(conn));
			return AsmSQL.ok;
		}
		return sql == AsmSQL.valvadex_dbtype ? Integer.toString(dbtype) : null;
	}

	/**
	 * The _wsqlparam_ field of a statement class, or null: the execute and close hooks are also put
	 * on classes that have none.
	 */
	private static final ClassValue<Field> PARAM = new ClassValue<Field>() {
		protected Field computeValue(Class<?> c) {
			try {
				Field f = c.getField("_wsqlparam_");
				f.setAccessible(true);
				return f;
			} catch (Throwable t) {
				return null;
			}
		}
	};

	/**
	 * The statement's SqlParameter, or null.
	 */
	public static SqlParameter param(Object stmt) {
		try {
			Field f = PARAM.get(stmt.getClass());
			return f == null ? null : (SqlParameter) f.get(stmt);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The end of a rewritten statement's constructor: an empty _wsqlparam_ gets a SqlParameter of
	 * its own, which a wrapper then replaces with its inner statement's one.
	 */
	public static void stmtInit(Object stmt) {
		Field f = PARAM.get(stmt.getClass());
		try {
			if (f != null && f.get(stmt) == null)
				f.set(stmt, new SqlParameter());
		} catch (Exception e) {
		}
	}

	/**
	 * The SQL text a prepared statement was made with.
	 */
	public static void prepare(Object stmt, SqlParameter p, String sql) {
		if (p != null)
			p.sql = sql;
	}

	/**
	 * A parameter set on a prepared statement, kept as text while profile_sql_param_enabled.
	 */
	public static void set(SqlParameter p, int idx, Object value) {
		if (p != null && ConfTrace.trace_sql_param_enabled)
			p.put(idx, StringUtil.limiting(String.valueOf(value), ConfTrace.trace_sql_param_length));
	}

	/**
	 * clearParameters or close of a prepared statement: its parameters are gone.
	 */
	public static void clear(Object stmt) {
		SqlParameter p = param(stmt);
		if (p != null)
			p.clear();
	}

	/**
	 * The start of a prepared statement's execute, with its SQL text and parameters; the result
	 * goes to end.
	 */
	public static Object start(Object stmt) {
		SqlParameter p = param(stmt);
		String sql = p == null ? null : p.sql;
		return start(stmt, false, HashUtil.hash(sql), sql, p == null ? null : p.toString());
	}

	/**
	 * The start of a statement's execute of the given SQL text; the result goes to end.
	 */
	public static Object start(Object stmt, String sql) {
		return start(stmt, false, HashUtil.hash(sql), sql, null);
	}

	/**
	 * The start of a traced close of a connection, named by name and its hash; the result goes to
	 * dbcCloseEnd.
	 */
	public static Object dbcCloseStart(int hash, String name, Object conn) {
		return start(conn, true, hash, name, null);
	}

	/**
	 * A traced close is also the one close that ResDBCount is told of.
	 */
	public static void dbcCloseEnd(Object stat, Throwable thr) {
		ResDBCount.closed();
		end(stat, null, thr);
	}

	private static Method getConnection;

	/**
	 * The database session id of a statement's connection, reached through Statement; 0 when
	 * unknown.
	 */
	private static int sid(Object stmt) {
		try {
			if (getConnection == null)
				getConnection = Class.forName("java.sql.Statement", false, ClassLoader.getPlatformClassLoader()).getMethod("getConnection");
			SID sid = isql.getConnectionSid(getConnection.invoke(stmt));
			return sid == null ? 0 : sid.sid;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * o is the statement, or the connection when conn, that the step's dbc is read from; with none
	 * the caller sets the dbc. The query that reads a connection's session id is no step.
	 */
	private static Object start(Object o, boolean conn, int hash, String sql, String param) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.sql_step != null || ctx.jdbc_stmt_loading_sid || TraceSQLHelper.isContextDetached(ctx))
			return null;
		try {
			SqlStepX s = new SqlStepX();
			if (ConfDBC.dbc_sid_enabled && !conn)
				s.sid = sid(o);
			s.start_time = ctx.getElapsedTime();
			s.dbc = o == null ? 0 : conn ? isql.getHashKey(o) : isql.getUrlHashFromStatement(o);
			s.hash = hash;
			DataTextAgent.getInstance().add(DataTextAgent.SQL, hash, sql);
			if (ConfTrace.trace_sql_param_enabled)
				s.param = param;
			ctx.sqlText = sql;
			ctx.sql_step = s;
			return ctx;
		} catch (Throwable t) {
			Logger.println("TR-SQL", 10000, t);
			return null;
		}
	}

	/**
	 * The end of an execute that returned ret (boxed) or threw thr. An update count, or the sum of
	 * a batch's counts, is the step's rows; the rows of a result set are counted as they are
	 * fetched.
	 */
	public static void end(Object stat, Object ret, Throwable thr) {
		if (stat == null)
			return;
		TraceContext ctx = (TraceContext) stat;
		SqlStepX s = ctx.sql_step;
		ctx.sql_step = null;
		s.elapsed = ctx.getElapsedTime() - s.start_time;
		if (ret instanceof Number) {
			s.rows = ((Number) ret).intValue();
		} else if (ret instanceof int[]) {
			for (int n : (int[]) ret)
				s.rows += Math.max(n, 0);
		} else if (ret != null && !(ret instanceof Boolean)) {
			if (ctx.rs_steps == null)
				ctx.rs_steps = new WeakHashMap<Object, SqlStepX>();
			ctx.rs_steps.put(ret, s);
		}
		MeterSQL.getInstance().add(s.dbc, s.elapsed, thr != null);
		TraceSQLHelper.addSqlStepAndEnd(ctx, s, thr);
	}

	/**
	 * A result set's next(): a row fetched counts on the step of the query that gave the result
	 * set, while trace_sql_rs_enabled.
	 */
	public static void rsnext(Object rs, boolean row) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (row && ctx != null && ctx.rs_steps != null && ConfTrace.trace_sql_rs_enabled) {
			SqlStepX s = ctx.rs_steps.get(rs);
			if (s != null)
				s.rows++;
		}
	}
}
