package valvadex.agent.trace.httpc;

/**
 * Netflix Ribbon's load balancing client: the generic helper, since no hook of this agent reaches it.
 */
public class ForRibbonLB extends ForDefault {
}
