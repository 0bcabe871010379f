package valvadex.agent.trace;

import java.util.WeakHashMap;

import valvadex.agent.SecurityMaster;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.lang.step.SqlStepX;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;

/**
 * One traced transaction: its identity, its link to the caller's transaction, what it has
 * recorded so far and its steps.
 */
public class TraceContext {
	public long txid = KeyGen.next();
	public final long start_time = System.currentTimeMillis();
	public volatile boolean closed;

	public String service_name;
	public int service_hash;
	public String remoteIp;
	public String http_method;
	public int status;
	public int error;

	// Multi-transaction: the chain's id, this transaction's depth in it, and the caller.
	public long mtid;
	public int mdepth;
	public long caller_txid;
	public long caller_stepid;
	public boolean mtid_build_checked;

	public final Profile profile = new Profile();

	public int active_httpc_hash;
	public String httpc_url;
	public String httpc_host;
	public int httpc_port;
	public int httpc_stime;
	public int httpc_count;
	public long httpc_time;

	public String sqlText;
	public int sql_count;
	public long sql_time;
	public int executed_dbc;
	public int executed_sqlhash;
	public boolean jdbc_stmt_loading_sid;
	// JDBC connections opened in this transaction and not closed yet, by their hash key.
	public IntKeyLinkedMap<Object> unclosedConnMap;
	// The SQL statement running, and the steps of queries by the result sets they gave.
	public SqlStepX sql_step;
	public WeakHashMap<Object, SqlStepX> rs_steps;

	public IHttpResponse response;
	public BodyBuffer requestBodyBuffer;
	public BodyBuffer responseBodyBuffer;
	public boolean responseOutputWrapped;

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start_time);
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	/**
	 * Who calls, for the callee's headers: pcode, okind and oid of this agent.
	 */
	public static String transferPOID() {
		SecurityMaster sm = SecurityMaster.getInstance();
		return sm.PCODE + "," + valvadex.agent.Configure.getInstance().OKIND + "," + sm.OID;
	}

	public String transferSPEC_URL1() {
		return ConfMTrace.mtrace_spec + "," + service_hash;
	}

	/**
	 * The caller header: mtid, the callee's depth, this txid and the calling step, in hex but the
	 * depth.
	 */
	public String transferMTID_CALLERTX(long stepId) {
		return Long.toHexString(mtid) + "," + (mdepth + 1) + "," + Long.toHexString(txid) + ","
				+ Long.toHexString(stepId);
	}

	/**
	 * The W3C traceparent of a call: version 00, the mtid as trace id, the step as parent id.
	 */
	public String transferMTID_TRACEPARENT(long stepId) {
		return "00-" + hex16(0) + hex16(mtid) + "-" + hex16(stepId) + "-01";
	}

	private static String hex16(long v) {
		String s = Long.toHexString(v);
		return "0000000000000000".substring(s.length()) + s;
	}

	/**
	 * Takes a caller header made by transferMTID_CALLERTX; a malformed one is ignored.
	 */
	public void setCallerTx(String header) {
		if (header == null)
			return;
		String[] p = header.split(",");
		if (p.length != 4)
			return;
		try {
			long id = Long.parseUnsignedLong(p[0], 16);
			mdepth = Integer.parseInt(p[1]);
			caller_txid = Long.parseUnsignedLong(p[2], 16);
			caller_stepid = Long.parseUnsignedLong(p[3], 16);
			mtid = id;
			mtid_build_checked = true;
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * With trace_sql_error_stack, the failing SQL's stack goes into the profile.
	 */
	public void handleSqlErrorStack(Throwable thr) {
		if (!ConfTrace.trace_sql_error_stack)
			return;
		StringBuilder sb = new StringBuilder(thr.toString());
		StackTraceElement[] st = thr.getStackTrace();
		for (int i = 0; i < st.length && i < ConfTrace.trace_sql_error_depth; i++)
			sb.append("\n\tat ").append(st[i]);
		TxMessage.trace(this, "SQL-ERROR-STACK", sb.toString());
	}
}
