package valvadex.agent.trace.httpc;

/**
 * Apache HttpClient 5: the generic helper, since no hook of this agent reaches it.
 */
public class ForHttpClient50 extends ForDefault {
}
