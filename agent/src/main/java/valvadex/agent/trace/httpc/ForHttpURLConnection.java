package valvadex.agent.trace.httpc;

/**
 * sun.net.www.protocol.http.HttpURLConnection: the generic helper, since no hook of this agent reaches it.
 */
public class ForHttpURLConnection extends ForDefault {
}
