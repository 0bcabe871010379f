package valvadex.agent.counter.meter;

/**
 * Ended outgoing HTTP calls since the last counter cycle: their count, time and errors.
 */
public class MeterHTTPC extends MeterService {
	private static final MeterHTTPC instance = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return instance;
	}

	public void add(int host, int elapsed, boolean error) {
		add(elapsed, error);
	}
}
