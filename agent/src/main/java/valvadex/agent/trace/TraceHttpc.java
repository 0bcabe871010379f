package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.httpc.AsyncHttpcContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.agent.trace.httpc.TraceJdkHttpClient;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

/**
 * An outgoing HTTP call made inside a transaction, as the rewritten client calls it: a step from
 * startHttpc to endHttpc, whose URL, host and port the client's helper in HttpcTraceHelper finds.
 */
public class TraceHttpc {
	/**
	 * A running call: its transaction and step, and what its helper needs at the end.
	 */
	static class Call extends AsyncHttpcContext {
		final HookArgs hook;
		final HttpcTraceHelper.IHelper helper;

		Call(TraceContext ctx, HttpcStepX step, HookArgs hook, HttpcTraceHelper.IHelper helper) {
			super(ctx, step);
			this.hook = hook;
			this.helper = helper;
		}
	}

	/**
	 * Null, and no step, outside a transaction, while another call of it runs, or when the helper
	 * declines. The first call of a transaction gives it an mtid for mtrace_rate percent of them.
	 */
	public static Object startHttpc(String className, String methodName, String desc, Object this1, Object[] args) {
		Configure conf = Configure.getInstance();
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (!conf.httpc_enabled || ctx == null || ctx.active_httpc_hash != 0)
			return null;
		try {
			TraceJdkHttpClient.setRatedMtraceKey(ctx);
			HttpcStepX step = new HttpcStepX();
			step.stepId = TraceContext.getNextCallerStepId();
			step.start_time = ctx.getElapsedTime();
			HookArgs hook = new HookArgs(className, methodName, desc, this1, args);
			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, step, hook);
			if (helper == null)
				return null;
			String host = ctx.httpc_host;
			int port = ctx.httpc_port;
			// With httpc_hostport_enabled the port goes into the host's text, as in TraceJdkHttpClient.
			if (host != null && conf.httpc_hostport_enabled && port > 0) {
				host += ":" + port;
				port = 0;
			}
			if (host != null)
				DataTextAgent.HTTPC_HOST.add(step.host = HashUtil.hash(host), host);
			step.port = port;
			DataTextAgent.HTTPC_URL.add(step.url = HashUtil.hash(ctx.httpc_url), ctx.httpc_url);
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;
			ctx.profile.push(step);
			return new Call(ctx, step, hook, helper);
		} catch (Throwable t) {
			Logger.println("TraceHttpc", 10000, "http call start failed", t);
			return null;
		}
	}

	/**
	 * The step ends as an answered asynchronous call does, with the status the helper read.
	 */
	public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
		if (stat == null)
			return;
		Call c = (Call) stat;
		c.hook.returnValue = returnValue;
		HttpcTraceHelper.HttpcEndValue v = c.helper.end(c.txContext, c.hook, thr);
		TraceJdkHttpClient.onFutureComplete(c, v == null ? 0 : v.status, thr);
		TraceContext ctx = c.txContext;
		ctx.active_httpc_hash = 0;
		ctx.httpc_url = null;
		ctx.httpc_host = null;
		ctx.httpc_port = 0;
		ctx.httpc_stime = 0;
	}
}
