package valvadex.agent.api.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.HashUtil;

/**
 * Transactions of work that a traced transaction hands to another thread.
 */
public class TxTraceBackground {

	/**
	 * A child transaction of parent, in parent's call chain one level deeper; the caller starts it
	 * on the thread that runs the work. Null when background tracing is off.
	 */
	public static TraceContext startTxForExecutor(TraceContext parent, String name) {
		if (!ConfTrace.trace_service_background_enabled || parent == null)
			return null;
		TraceContext ctx = new TraceContext();
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
		ctx.mtid = parent.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = parent.mdepth + 1;
		ctx.caller_txid = parent.txid;
		return ctx;
	}

	/**
	 * errorMessage, when given, is recorded as the error with thr or alone.
	 */
	public static void endTx(TraceContext ctx, Throwable thr, String errorMessage) {
		if (ctx == null)
			return;
		if (errorMessage != null)
			thr = new RuntimeException(errorMessage, thr);
		if (ConfTrace.trace_service_background_error_only_enabled && thr == null && ctx.error == 0) {
			ctx.closed = true;
			TraceContextManager.end(ctx);
			return;
		}
		TxTrace.endTx(ctx, thr);
	}
}
