package valvadex.agent.util;

import java.util.Enumeration;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.IntKeyLinkedMap;

/**
 * The leak check of a JDBC connection opened in a transaction: it must be closed before that
 * transaction ends. Until then it stays in the transaction's unclosedConnMap under dbc, the
 * connection's URL hash; one still there at the end is reported once, with its error, as an
 * error of that transaction.
 */
public class LeakableObject {
	private final Throwable error;
	private final int dbc;
	private final int service;
	private final boolean fullstack;
	private TraceContext ctx;

	/**
	 * service: the opening transaction's service hash. time (when it was opened) and info are not
	 * read. With fullstack, error carries the stack of the opening, which the report adds to the
	 * profile.
	 */
	public LeakableObject(Throwable error, int dbc, int service, long time, Object info, boolean fullstack) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.fullstack = fullstack;
		TraceContext c = TraceContextManager.getLocalContext();
		if (c == null)
			return;
		synchronized (c) {
			if (c.unclosedConnMap == null)
				c.unclosedConnMap = new IntKeyLinkedMap<Object>();
		}
		c.unclosedConnMap.put(dbc, this);
		ctx = c;
	}

	public synchronized void close() {
		if (ctx != null && ctx.unclosedConnMap.get(dbc) == this)
			ctx.unclosedConnMap.remove(dbc);
		ctx = null;
	}

	/**
	 * The end of ctx: the connections it opened and left open are its errors; the first error
	 * recorded stays the transaction's error.
	 */
	public static void endTx(TraceContext ctx) {
		if (ctx.unclosedConnMap == null)
			return;
		for (Enumeration<Object> en = ctx.unclosedConnMap.values(); en.hasMoreElements();) {
			Object o = en.nextElement();
			if (o instanceof LeakableObject)
				((LeakableObject) o).report(ctx);
		}
	}

	private synchronized void report(TraceContext c) {
		if (ctx != c)
			return;
		ctx = null;
		ErrorArg arg = new ErrorArg();
		arg.exception = error;
		arg.message = error.getMessage();
		arg.serviceHash = service;
		arg.txid = c.txid;
		int hash = StatError.getInstance().addError(arg);
		if (c.error == 0)
			c.error = hash;
		if (fullstack) {
			StringBuilder sb = new StringBuilder(error.toString());
			for (StackTraceElement e : error.getStackTrace())
				sb.append("\n\tat ").append(e);
			TxMessage.trace(c, "CONNECTION_NOT_CLOSE", sb.toString());
		}
	}
}
