package valvadex.agent.instrumentation.virtualthread;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of each traced virtual thread by thread id: its creator puts it, its mounts on any
 * carrier thread read it, its end removes it.
 */
class VirtualThreadContextStore {
	private static final ConcurrentHashMap<Long, VirtualThreadState> states = new ConcurrentHashMap<Long, VirtualThreadState>();

	static void put(long threadId, VirtualThreadState state) {
		states.put(threadId, state);
	}

	static VirtualThreadState get(long threadId) {
		return states.get(threadId);
	}

	static void remove(long threadId) {
		states.remove(threadId);
	}
}
