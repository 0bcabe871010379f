package valvadex.agent.trace.httpc;

/**
 * Spring's REST client requests: the generic helper under the given driver name, since no hook of
 * this agent reaches them.
 */
public class ForSpringRest extends ForDefault {
	public ForSpringRest(String driver) {
		super(driver);
	}
}
