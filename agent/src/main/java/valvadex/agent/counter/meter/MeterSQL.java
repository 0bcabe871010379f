package valvadex.agent.counter.meter;

/**
 * Ended SQL statements since the last counter cycle: their count, time and errors.
 */
public class MeterSQL extends MeterService {
	private static final MeterSQL instance = new MeterSQL();

	public static MeterSQL getInstance() {
		return instance;
	}

	public void add(int dbc, int elapsed, boolean error) {
		add(elapsed, error);
	}
}
