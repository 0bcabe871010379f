package valvadex.agent.trace.httpc.urlnorm;

/**
 * Stand-in: learns normalization patterns for the URLs of outgoing calls in the full agent. Only
 * the plain normalization of HttpcUrlNorm applies here.
 */
public class HttpcURLNormBuilder {
	public static void start() {
	}
}
