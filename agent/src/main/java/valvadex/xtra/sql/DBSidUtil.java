/*
 * Finds and caches the database session identity of a JDBC connection. getSid first asks the
 * connection, through nativeSQL with marker strings, for a connection hash and a database type. It
 * then runs that database's session query once and stores the resulting SID in a shared map keyed
 * by the hash, so later calls for the same connection return the cached value. A query error or an
 * unsupported type stores an empty SID, so that connection is not queried again.
 */
package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.agent.trace.sql.SID;
import valvadex.util.IntKeyLinkedMap;

class DBSidUtil {

	private static String oracle = "select sid,serial#,USERENV('instance') inst_id from v$session where sid=USERENV('sid')";
	private static String pgsql = "select pg_backend_pid()";
	private static String mysql = "SELECT CONNECTION_ID()";
	private static String aws_mysql = "SELECT CONNECTION_ID()";
	private static String mssql = "SELECT @@SPID AS current_session_id";
	public static String fake="select sid";
	
	/**
	 * Shared cache from connection hash to SID, capped with setMax(1000); an empty SID marks a
	 * connection whose session could not be read.
	 */
	static IntKeyLinkedMap<SID> hashTable = new IntKeyLinkedMap().setMax(1000);

	static SID getSid(Connection c) {
		
		int conHash = getNativeHash(c);
		// Zero means the connection did not answer the marker, so there is no key to cache under.
		if( conHash==0)
			return null;
		
		SID conSid=hashTable.get(conHash);
		if( conSid != null)
			return conSid;

		TraceContext ctx = TraceContextManager.getLocalContext();
		// Without a trace context on this thread no lookup runs and nothing is cached, so a later
		// call may still query.
		if (ctx == null)
			return null;
		// Marks the context while the agent's own query runs; the outer finally clears it on every
		// path.
		ctx.jdbc_stmt_loading_sid = true;
		try {
			int dbtype = getNativeDBType(c);
			String sql4sid = getSqlForSid(dbtype);
			if( sql4sid==null){
				hashTable.put(conHash, new SID());
				return null;
			}
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = c.createStatement();

				rs = stmt.executeQuery(sql4sid);
				// An empty result caches nothing and falls through to return null, so the next
				// call queries again.
				if (rs.next()) {
					SID sid = new SID();
					sid.dbtype = dbtype;
					sid.sid = rs.getInt(1);
					//oracle
					if( oracle==sql4sid){
						sid.serial = rs.getInt(2);
						sid.inst = rs.getInt(3);
					}
					hashTable.put(conHash, sid);
					return sid;
				}
			} catch (SQLException se) {
				if( ConfDBC.debug_dbc_sid_enabled) {
					long now = System.currentTimeMillis();
					// Logs at most once per 5000 ms for all calls sharing last_log.
					if(now-last_log>5000) {
						last_log=now;
						Logger.println(sql4sid, se);
					}
				}
				hashTable.put(conHash, new SID());
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			if( ConfDBC.debug_dbc_sid_enabled) {
				long now = System.currentTimeMillis();
				if(now-last_log>5000) {
					last_log=now;
					Logger.println(e.getMessage(), e);
				}
			}
		}finally {
			ctx.jdbc_stmt_loading_sid = false;
		}
		return null;
	}

	static long last_log=0;
	
	private static int getNativeDBType(Connection c) {
		try {
			String dbtype = c.nativeSQL(AsmSQL.valvadex_dbtype);
			if (dbtype == null)
				return 0;

			// The marker reply is the type number as text, e.g. "3" gives 3; null or unparsable
			// text gives 0, which getSqlForSid maps to null.
			return Integer.parseInt(dbtype);
		} catch (Exception e) {
			return 0;
		}
	}

	private static int getNativeHash(Connection con) {
		try {
			String ok = con.nativeSQL(AsmSQL.valvadex);
			if (AsmSQL.ok != ok)
				return 0;

			Integer h = (Integer) AsmSQL.conMap.get();
			if (h == null)
				return 0;

			return h.intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	private static String getSqlForSid(int dbtype) {
		switch (dbtype) {
		case DBType.oracle:
			return oracle;
		case DBType.postgresql:
			return pgsql;
		case DBType.mysql:
			return mysql;
		case DBType.mssql:
			return mssql;
		case DBType.aws_mysql:
			return aws_mysql;
		case DBType.fake:
			return fake;
		default:
			return null;
		}
	}
	
	public static String getDBType(Connection conn) {
		int dbtype=getNativeDBType(conn);
		return DBType.getString(dbtype);
	}
}
