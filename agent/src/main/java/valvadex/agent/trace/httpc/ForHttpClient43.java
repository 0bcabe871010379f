package valvadex.agent.trace.httpc;

/**
 * Apache HttpClient 4.3: the generic helper, since no hook of this agent reaches it.
 */
public class ForHttpClient43 extends ForDefault {
}
