package valvadex.agent.boot;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.lang.pack.ParamPack;

/**
 * Puts the JVM's arguments in the boot pack as one text.
 */
public class JvmArgsCollector {
	public static void collect(Configure conf, ParamPack param, List<String> args) {
		param.put("jvm.args", String.join(" ", args));
	}
}
