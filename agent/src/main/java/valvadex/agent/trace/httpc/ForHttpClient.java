package valvadex.agent.trace.httpc;

/**
 * Apache Commons HttpClient 3: the generic helper, since no hook of this agent reaches it.
 */
public class ForHttpClient extends ForDefault {
}
