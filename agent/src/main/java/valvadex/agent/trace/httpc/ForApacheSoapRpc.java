package valvadex.agent.trace.httpc;

/**
 * Apache SOAP RPC calls: the generic helper, since no hook of this agent reaches it.
 */
public class ForApacheSoapRpc extends ForDefault {
}
