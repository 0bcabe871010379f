package valvadex.agent.trace.httpc;

/**
 * Apache HttpClient 4.0: the generic helper, since no hook of this agent reaches it.
 */
public class ForHttpClient40 extends ForDefault {
}
