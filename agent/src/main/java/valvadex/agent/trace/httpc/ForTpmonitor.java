package valvadex.agent.trace.httpc;

/**
 * TP monitor calls (WebT, Tuxedo, Jolt): the generic helper under the given driver name, since no hook of
 * this agent reaches them.
 */
public class ForTpmonitor extends ForDefault {
	public ForTpmonitor(String driver) {
		super(driver);
	}
}
