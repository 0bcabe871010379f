package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A log line or text of the monitored program, with tags that tell where it comes from.
 */
public class LogSinkPack extends Pack {
	public long time;
	public String category;
	public Map<String, String> tags = new LinkedHashMap<String, String>();
	public String content;

	public byte getPackType() {
		return 5;
	}
}
