package valvadex.agent.open;

/**
 * Stand-in: the engine of custom MBean counters (openmx) of the full agent. It collects nothing
 * here.
 */
public class OpenMxEng {
	private static final OpenMxEng instance = new OpenMxEng();

	public static OpenMxEng getInstance() {
		return instance;
	}
}
