package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

/**
 * The side of SQL tracing that needs java.sql, which the agent's classes on the boot class path
 * cannot see: valvadex.xtra.sql.SqlTrace. Until it is set as TraceSQL.isql, these defaults answer.
 */
public interface ISqlTrace {
	default Object wrapConnection(Object conn, int dbc, int service) {
		return conn;
	}

	/** The URL hash of the statement's connection; conName receives its URL. */
	default int getUrlHashFromStatement(Object stmt, TextValue conName) {
		return 0;
	}

	default int getUrlHashFromStatement(Object stmt) {
		return 0;
	}

	default int getURLHashFromConnection(String poolClassName, Object conn) {
		return 0;
	}

	default int getHashKey(Object conn) {
		return 0;
	}

	default SID getConnectionSid(Object conn) {
		return null;
	}

	/**
	 * What the throwable's getErrorCode() gives (a SQLException's is the driver's), else 0.
	 */
	default int getErrorCode(Throwable t) {
		try {
			return (Integer) t.getClass().getMethod("getErrorCode").invoke(t);
		} catch (Exception e) {
			return 0;
		}
	}
}
