package valvadex.agent.trace.httpc;

/**
 * RxNetty's HTTP client: the generic helper, since no hook of this agent reaches it.
 */
public class ForNettyHttpRequest extends ForDefault {
}
