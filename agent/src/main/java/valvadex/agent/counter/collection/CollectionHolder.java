package valvadex.agent.counter.collection;

/**
 * Stand-in: the tracker of large collections that the program holds, in the full agent. Nothing
 * is tracked here, so there is nothing to clear.
 */
public class CollectionHolder {
	public static void gc() {
	}
}
