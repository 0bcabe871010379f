package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import valvadex.agent.trace.sql.TraceSQL;

/**
 * A statement of a DetectSimpleConnection: each execute is a SQL step through TraceSQL, every
 * other call goes to the driver's statement, and its connection is the wrapper. The executes use
 * no lambda: the JVM resolves the types of an invokedynamic through the boot loader first, which
 * finds this package's classes on the boot class path and fails there on java.sql.
 */
public class WrStatement implements Statement {
	final DetectSimpleConnection conn;
	final Statement inner;
	/**
	 * The SQL of the executes that take none: the prepared SQL, or the last one added to a plain
	 * statement's batch.
	 */
	String sql;

	public WrStatement(DetectSimpleConnection conn, Statement inner) {
		this.conn = conn;
		this.inner = inner;
	}

	/**
	 * The end of an execute that returned r, which it gives back.
	 */
	static <T> T end(Object stat, T r) {
		TraceSQL.end(stat, r, null);
		return r;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return inner.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return inner.isWrapperFor(iface);
	}

	public void addBatch(String sql) throws SQLException {
		this.sql = sql;
		inner.addBatch(sql);
	}

	public void cancel() throws SQLException {
		inner.cancel();
	}

	public void clearBatch() throws SQLException {
		inner.clearBatch();
	}

	public void clearWarnings() throws SQLException {
		inner.clearWarnings();
	}

	public void close() throws SQLException {
		inner.close();
	}

	public void closeOnCompletion() throws SQLException {
		inner.closeOnCompletion();
	}

	public String enquoteIdentifier(String n, boolean x) throws SQLException {
		return inner.enquoteIdentifier(n, x);
	}

	public String enquoteLiteral(String n) throws SQLException {
		return inner.enquoteLiteral(n);
	}

	public String enquoteNCharLiteral(String n) throws SQLException {
		return inner.enquoteNCharLiteral(n);
	}

	public boolean execute(String sql, int[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.execute(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public boolean execute(String sql, String[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.execute(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public boolean execute(String sql, int x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.execute(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public boolean execute(String sql) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.execute(sql));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int[] executeBatch() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeBatch());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long[] executeLargeBatch() throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeLargeBatch());
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long executeLargeUpdate(String sql, int[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeLargeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long executeLargeUpdate(String sql, String[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeLargeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long executeLargeUpdate(String sql, int x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeLargeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public long executeLargeUpdate(String sql) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeLargeUpdate(sql));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeQuery(sql));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int executeUpdate(String sql, int[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int executeUpdate(String sql, String[] x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int executeUpdate(String sql, int x) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeUpdate(sql, x));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		Object stat = TraceSQL.start(this, sql);
		try {
			return end(stat, inner.executeUpdate(sql));
		} catch (Throwable t) {
			TraceSQL.end(stat, null, t);
			throw t;
		}
	}

	public Connection getConnection() throws SQLException {
		return conn;
	}

	public int getFetchDirection() throws SQLException {
		return inner.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return inner.getFetchSize();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return inner.getGeneratedKeys();
	}

	public long getLargeMaxRows() throws SQLException {
		return inner.getLargeMaxRows();
	}

	public long getLargeUpdateCount() throws SQLException {
		return inner.getLargeUpdateCount();
	}

	public int getMaxFieldSize() throws SQLException {
		return inner.getMaxFieldSize();
	}

	public int getMaxRows() throws SQLException {
		return inner.getMaxRows();
	}

	public boolean getMoreResults() throws SQLException {
		return inner.getMoreResults();
	}

	public boolean getMoreResults(int i) throws SQLException {
		return inner.getMoreResults(i);
	}

	public int getQueryTimeout() throws SQLException {
		return inner.getQueryTimeout();
	}

	public ResultSet getResultSet() throws SQLException {
		return inner.getResultSet();
	}

	public int getResultSetConcurrency() throws SQLException {
		return inner.getResultSetConcurrency();
	}

	public int getResultSetHoldability() throws SQLException {
		return inner.getResultSetHoldability();
	}

	public int getResultSetType() throws SQLException {
		return inner.getResultSetType();
	}

	public int getUpdateCount() throws SQLException {
		return inner.getUpdateCount();
	}

	public SQLWarning getWarnings() throws SQLException {
		return inner.getWarnings();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return inner.isCloseOnCompletion();
	}

	public boolean isClosed() throws SQLException {
		return inner.isClosed();
	}

	public boolean isPoolable() throws SQLException {
		return inner.isPoolable();
	}

	public boolean isSimpleIdentifier(String n) throws SQLException {
		return inner.isSimpleIdentifier(n);
	}

	public void setCursorName(String n) throws SQLException {
		inner.setCursorName(n);
	}

	public void setEscapeProcessing(boolean x) throws SQLException {
		inner.setEscapeProcessing(x);
	}

	public void setFetchDirection(int i) throws SQLException {
		inner.setFetchDirection(i);
	}

	public void setFetchSize(int i) throws SQLException {
		inner.setFetchSize(i);
	}

	public void setLargeMaxRows(long x) throws SQLException {
		inner.setLargeMaxRows(x);
	}

	public void setMaxFieldSize(int i) throws SQLException {
		inner.setMaxFieldSize(i);
	}

	public void setMaxRows(int i) throws SQLException {
		inner.setMaxRows(i);
	}

	public void setPoolable(boolean x) throws SQLException {
		inner.setPoolable(x);
	}

	public void setQueryTimeout(int i) throws SQLException {
		inner.setQueryTimeout(i);
	}
}
