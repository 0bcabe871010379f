package valvadex.agent.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.TextPack;
import valvadex.util.IntKeyLinkedMap;

/**
 * Sends the text of each hash once, as a TextPack. Texts added before the collector link is up
 * wait until sendMethodAfterBoot; reset makes every known text go again.
 */
public class DataTextAgent {
	public static final byte SERVICE = 1;
	public static final byte SQL = 2;
	public static final byte DB_URL = 3;
	public static final byte HTTPC_URL_TYPE = 4;
	public static final byte HTTPC_HOST_TYPE = 5;
	public static final byte ERROR = 6;
	public static final byte MESSAGE = 7;

	/**
	 * The texts of one type, kept so that trace code can look a hash up again.
	 */
	public static class TextTable {
		private final byte type;

		TextTable(byte type) {
			this.type = type;
		}

		public void add(int hash, String text) {
			getInstance().add(type, hash, text);
		}

		public String get(int hash) {
			return getInstance().table(type).get(hash);
		}
	}

	public static final TextTable HTTPC_URL = new TextTable(HTTPC_URL_TYPE);
	public static final TextTable HTTPC_HOST = new TextTable(HTTPC_HOST_TYPE);
	public static final TextTable DbcUrlMap = new TextTable(DB_URL);

	private static DataTextAgent instance;

	public static synchronized DataTextAgent getInstance() {
		if (instance == null)
			instance = new DataTextAgent();
		return instance;
	}

	private final Map<Byte, IntKeyLinkedMap<String>> tables = new HashMap<Byte, IntKeyLinkedMap<String>>();
	private List<TextPack> pending = new ArrayList<TextPack>();

	private synchronized IntKeyLinkedMap<String> table(byte type) {
		IntKeyLinkedMap<String> t = tables.get(type);
		if (t == null) {
			t = new IntKeyLinkedMap<String>().setMax(10000);
			tables.put(type, t);
		}
		return t;
	}

	public void add(byte type, int hash, String text) {
		if (hash == 0 || text == null)
			return;
		IntKeyLinkedMap<String> t = table(type);
		synchronized (this) {
			if (text.equals(t.get(hash)))
				return;
			t.put(hash, text);
			if (!TcpSession.getInstance().isConnected()) {
				pending.add(new TextPack(type, hash, text));
				return;
			}
		}
		DataPackSender.send(new TextPack(type, hash, text));
	}

	/**
	 * Marks every known text as not yet sent.
	 */
	public synchronized void reset() {
		pending.clear();
		for (Map.Entry<Byte, IntKeyLinkedMap<String>> e : tables.entrySet()) {
			IntKeyLinkedMap<String> t = e.getValue();
			for (int hash : t.keys())
				pending.add(new TextPack(e.getKey(), hash, t.get(hash)));
		}
	}

	public static void sendMethodAfterBoot() {
		List<TextPack> list;
		DataTextAgent agent = getInstance();
		synchronized (agent) {
			list = agent.pending;
			agent.pending = new ArrayList<TextPack>();
		}
		for (TextPack p : list)
			DataPackSender.send(p);
	}
}
