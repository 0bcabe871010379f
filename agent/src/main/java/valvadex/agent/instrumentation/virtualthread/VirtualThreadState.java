package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.trace.TraceContext;

/**
 * What a virtual thread keeps of the transaction that created it: the parent's txid, and the child
 * transaction its first mount starts. The parent's mtid, depth and name are not kept: the child
 * takes them from the running parent.
 */
class VirtualThreadState {
	final long parentTxid;
	/** Set on a mount, read when the thread is done, on other carrier threads. */
	volatile TraceContext childContext;

	VirtualThreadState(long parentTxid, long mtid, int mdepth, String serviceName) {
		this.parentTxid = parentTxid;
	}
}
