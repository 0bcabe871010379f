package valvadex.lang.pack;

/**
 * The summary of one ended transaction. mtid links the transactions of one call chain; a callee's
 * caller_txid and caller_stepid name the caller's transaction and its calling step.
 */
public class TxPack extends Pack {
	public long time = System.currentTimeMillis();
	public long txid;
	public String service;
	public int service_hash;
	public int elapsed;
	public int status;
	public int error;
	public long mtid;
	public int mdepth;
	public long caller_txid;
	public long caller_stepid;
	public String ipaddr;
	public String http_method;
	public int sql_count;
	public long sql_time;
	public int httpc_count;
	public long httpc_time;

	public byte getPackType() {
		return 6;
	}
}
