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

	public byte getPackType() {
		return 2;
	}
}
