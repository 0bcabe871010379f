package valvadex.agent.counter.meter;

/**
 * Ended transactions since the last counter cycle: their count, time and errors.
 */
public class MeterService {
	private static final MeterService instance = new MeterService();

	public static MeterService getInstance() {
		return instance;
	}

	public int count;
	public long time;
	public int error;

	public synchronized void add(int elapsed, boolean err) {
		count++;
		time += elapsed;
		if (err)
			error++;
	}

	/**
	 * The figures so far, as {count, time, error}, starting a new cycle.
	 */
	public synchronized long[] take() {
		long[] v = { count, time, error };
		count = 0;
		time = 0;
		error = 0;
		return v;
	}
}
