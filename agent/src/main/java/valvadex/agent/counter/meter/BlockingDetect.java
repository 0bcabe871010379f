package valvadex.agent.counter.meter;

/**
 * Stand-in: the blocking detector of the full agent, which keeps its findings in a file across
 * restarts. Nothing is detected here, so there is nothing to load or save.
 */
public class BlockingDetect {
	private static final BlockingDetect instance = new BlockingDetect();

	public static BlockingDetect getInstance() {
		return instance;
	}

	public void load() {
	}

	public void save() {
	}
}
