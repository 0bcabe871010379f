package valvadex.agent.asm.weaving;

/**
 * Stand-in: loads the weaving plug-ins of the full agent before its transformer starts. This
 * program has no weaving plug-ins.
 */
public class WeaveMain {
	public static void load() {
	}
}
