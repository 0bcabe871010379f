package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;

/**
 * The SQL statements ended since the last cycle: count, average ms and errors.
 */
public class ServiceSql implements ICounterTask {
	public void process(CounterPack1 p) {
		long[] v = MeterSQL.getInstance().take();
		p.sql_count = (int) v[0];
		p.sql_time = v[0] == 0 ? 0 : (int) (v[1] / v[0]);
		p.sql_error = (int) v[2];
	}
}
