package valvadex.agent.stat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.ParamPack;

/**
 * Outgoing HTTP calls per URL, host and port since the last send: count, total time, errors.
 */
public class StatHttpc {
	private static final StatHttpc instance = new StatHttpc();

	public static StatHttpc getInstance() {
		return instance;
	}

	private Map<String, long[]> table = new HashMap<String, long[]>();

	public synchronized void addHttpcTime(int serviceHash, int url, int host, int port, int elapsed, boolean error) {
		String key = DataTextAgent.HTTPC_HOST.get(host) + ":" + port + DataTextAgent.HTTPC_URL.get(url);
		long[] v = table.get(key);
		if (v == null)
			table.put(key, v = new long[3]);
		v[0]++;
		v[1] += elapsed;
		if (error)
			v[2]++;
	}

	/**
	 * Sends the figures as a ParamPack "stat.httpc" and starts anew; nothing when there were no calls.
	 */
	public void send() {
		Map<String, long[]> t;
		synchronized (this) {
			if (table.isEmpty())
				return;
			t = table;
			table = new HashMap<String, long[]>();
		}
		ParamPack p = new ParamPack();
		p.id = "stat.httpc";
		for (Map.Entry<String, long[]> e : t.entrySet()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("count", e.getValue()[0]);
			m.put("time", e.getValue()[1]);
			m.put("error", e.getValue()[2]);
			p.put(e.getKey(), m);
		}
		DataPackSender.send(p);
	}
}
