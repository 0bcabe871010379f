package valvadex.agent.pii;

/**
 * Stand-in: the personal-data masking rules of the full agent. None is loaded here, so updating
 * them does nothing.
 */
public class PiiMask {
	public static void update() {
	}
}
