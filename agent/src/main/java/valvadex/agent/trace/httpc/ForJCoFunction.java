package valvadex.agent.trace.httpc;

/**
 * SAP JCo functions: the generic helper, since no hook of this agent reaches it.
 */
public class ForJCoFunction extends ForDefault {
}
