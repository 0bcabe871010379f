package valvadex.agent.asm.util;

/**
 * The texts that the agent passes to a connection's rewritten nativeSQL to ask it, not the
 * database, for the connection's hash (answered by ok, the hash put in conMap) and its DBType
 * code.
 */
public class AsmSQL {
	public static final String valvadex = "/*valvadex*/";
	public static final String valvadex_dbtype = "/*valvadex_dbtype*/";
	public static final String ok = "ok";
	public static final ThreadLocal<Integer> conMap = new ThreadLocal<Integer>();
}
