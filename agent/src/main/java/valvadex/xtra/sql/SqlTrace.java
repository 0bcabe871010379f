/*
 * Implements the ISqlTrace hooks for JDBC by casting the untyped arguments to java.sql types and
 * delegating: URL hashes and keys go to JdbcUrls, session identity to DBSidUtil, and connection
 * wrapping to DetectSimpleConnection. Each cast throws ClassCastException when given another type.
 */
package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;

public class SqlTrace implements ISqlTrace {
	static Configure conf = Configure.getInstance();

	@Override
	public Object wrapConnection(Object conn, int dbc, int service) {
		// Connections that are already wrapped are returned as they are, so repeated calls never
		// nest wrappers.
		if (conn instanceof DetectSimpleConnection) {
			return conn;
		} else {
			return new DetectSimpleConnection((Connection) conn, dbc, service);
		}
	}

	@Override
	public int getUrlHashFromStatement(Object o, TextValue conName) {
		return JdbcUrls.getURL((Statement) o, conName);
	}
	
	@Override
	public int getUrlHashFromStatement(Object o) {
		return JdbcUrls.getURL((Statement) o);
	}


	@Override
	public int getURLHashFromConnection(String poolClassName, Object conn) {
		return JdbcUrls.getURLHash(poolClassName, (Connection) conn);
	}

	@Override
	public int getHashKey(Object conn) {
		return JdbcUrls.getHashKey(conn);
	}

	@Override
	public SID getConnectionSid(Object conn) {
		return DBSidUtil.getSid((Connection) conn);
	}

	@Override
	public int getErrorCode(Throwable t) {
		// Any throwable other than SQLException reports 0.
		if (t instanceof SQLException) {
			return ((SQLException) t).getErrorCode();
		}
		return 0;
	}

	
}
