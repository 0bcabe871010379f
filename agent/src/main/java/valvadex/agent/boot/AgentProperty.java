package valvadex.agent.boot;

import java.util.Properties;
import java.util.TreeMap;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;

/**
 * Sends the agent's settings, as read from its file, whenever they differ from those sent last.
 */
public class AgentProperty {
	private static Properties lastSent;

	public static synchronized void send() {
		Properties p = Configure.getInstance().getProperties();
		if (p == lastSent)
			return;
		lastSent = p;
		ParamPack pack = new ParamPack();
		pack.id = "agent.property";
		for (java.util.Map.Entry<Object, Object> e : new TreeMap<Object, Object>(p).entrySet())
			pack.put(e.getKey().toString(), e.getValue());
		DataPackSender.send(pack);
	}
}
