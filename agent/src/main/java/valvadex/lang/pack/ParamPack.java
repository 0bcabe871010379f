package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, such as the boot information or the agent's settings; id tells them apart.
 */
public class ParamPack extends Pack {
	public String id;
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public byte getPackType() {
		return 1;
	}

	public synchronized ParamPack put(String key, Object value) {
		map.put(key, value);
		return this;
	}

	protected synchronized Map<String, Object> fields() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.putAll(map);
		return m;
	}

	public synchronized String toFormatString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : map.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}
}
