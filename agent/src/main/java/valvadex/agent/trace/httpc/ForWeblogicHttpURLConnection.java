package valvadex.agent.trace.httpc;

/**
 * WebLogic's HttpURLConnection: the generic helper, since no hook of this agent reaches it.
 */
public class ForWeblogicHttpURLConnection extends ForDefault {
}
