package valvadex.agent.trace.urlnorm;

/**
 * Stand-in: builds, from the program's URL mappings, the tree that normalizes service URLs in the
 * full agent. Service names stay the request URIs here.
 */
public class UrlNormPathTreeBuilder {
	public static void start(long startTime) {
	}
}
