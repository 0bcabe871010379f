package valvadex.agent.trace;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The running transactions: the one of the current thread, and all of them by txid.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final ConcurrentHashMap<Long, TraceContext> entries = new ConcurrentHashMap<Long, TraceContext>();

	public static void start(TraceContext ctx) {
		entries.put(ctx.txid, ctx);
		local.set(ctx);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return entries.get(txid);
	}

	/**
	 * Makes a running transaction the current thread's, as when its work moves to this thread.
	 */
	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static void end(TraceContext ctx) {
		entries.remove(ctx.txid);
		if (local.get() == ctx)
			local.remove();
	}

	public static int getActiveCount() {
		return entries.size();
	}
}
