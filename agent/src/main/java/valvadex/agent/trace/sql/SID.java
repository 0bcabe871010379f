package valvadex.agent.trace.sql;

/**
 * The database session of a connection: its database type (DBType), session id, and for Oracle
 * the serial number and instance.
 */
public class SID {
	public int dbtype;
	public int sid;
	public int serial;
	public int inst;
}
