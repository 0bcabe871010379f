package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/**
 * An error to record: what was thrown, or one of the agent's own errors, and where it happened.
 */
public class ErrorArg {
	public Throwable exception;
	public String message;
	public int status;
	public int serviceHash;
	public long txid;
	public int sqlErrorCode;
	public int sqlHash;
	public int httpcUrlHash;

	public void setTraceCtx(TraceContext ctx) {
		serviceHash = ctx.service_hash;
		txid = ctx.txid;
	}

	public void appendSql(int sqlHash) {
		this.sqlHash = sqlHash;
	}

	public void appendHttpc(int urlHash) {
		this.httpcUrlHash = urlHash;
	}
}
