package valvadex.lang.pack;

/**
 * The counters of one collection interval.
 */
public class CounterPack1 extends Pack {
	/**
	 * Packs queued for sending and not yet written.
	 */
	public static int TRACE_WAITING_PACK_COUNT;

	public long time;
	public long collect_interval_ms;
	public int duration;
	public int pid;
	public long starttime;
	public int containerKey;

	public float cpu;
	public float cpu_proc;
	public float mem;
	public float swap;
	// ms of CPU the process used in the interval
	public long cpu_time;
	public long heap_use;
	public long heap_tot;
	public int gc_count;
	public long gc_time;
	public int thread_count;
	public int fd;

	public int tx_count;
	public float tx_tps;
	public int tx_time;
	public int tx_error;
	public int active_tx_count;
	public int active_tx_peak;
	public int httpc_count;
	public int httpc_time;
	public int httpc_error;
	public int sql_count;
	public int sql_time;
	public int sql_error;
	public int realtime_user;
	public int db_conn;
	// the container's request threads: busy, and at most
	public int tp_busy;
	public int tp_max;

	public byte getPackType() {
		return 2;
	}
}
