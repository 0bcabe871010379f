package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;

/**
 * Stand-in: the counter plug-ins of the full agent. None is loaded here, so the pack is left as it
 * is.
 */
public class PluginExtraCounter {
	public static void process(CounterPack1 p) {
	}
}
