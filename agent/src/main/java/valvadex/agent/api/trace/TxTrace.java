package valvadex.agent.api.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.LeakableObject;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TxPack;

/**
 * The end of a transaction: it is closed, counted, and sent to the collector as a transaction pack
 * and a profile pack.
 */
public class TxTrace {

	/**
	 * A SQL step leaves its running transaction open, so nothing ends here. Transactions opened for
	 * SQL run after their transaction ended (the trace_sql_detached_* settings) would end here; this
	 * program opens none.
	 */
	public static void endSqlTx(TraceContext ctx, Throwable thr) {
	}

	/**
	 * The first error recorded on the transaction stays its error; an exception ending it is
	 * recorded only when there is none yet, and then the connections it left open.
	 */
	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx == null || ctx.closed)
			return;
		ctx.closed = true;
		TraceContextManager.end(ctx);
		int elapsed = ctx.getElapsedTime();
		if (thr != null && ctx.error == 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = thr;
			arg.message = thr.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			ctx.error = StatError.getInstance().addError(arg);
		}
		LeakableObject.endTx(ctx);
		MeterService.getInstance().add(elapsed, ctx.error != 0);
		if (!ConfTrace.trace_send_enabled)
			return;

		TxPack p = new TxPack();
		p.txid = ctx.txid;
		p.service = ctx.service_name;
		p.service_hash = ctx.service_hash;
		p.elapsed = elapsed;
		p.status = ctx.status;
		p.error = ctx.error;
		p.mtid = ctx.mtid;
		p.mdepth = ctx.mdepth;
		p.caller_txid = ctx.caller_txid;
		p.caller_stepid = ctx.caller_stepid;
		p.ipaddr = ctx.remoteIp;
		p.http_method = ctx.http_method;
		p.sql_count = ctx.sql_count;
		p.sql_time = ctx.sql_time;
		p.httpc_count = ctx.httpc_count;
		p.httpc_time = ctx.httpc_time;
		DataPackSender.send(p);

		ProfilePack pp = new ProfilePack();
		pp.txid = ctx.txid;
		pp.steps = ctx.profile.end(elapsed);
		DataPackSender.send(pp);
	}
}
