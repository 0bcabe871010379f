package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

/**
 * The agent's entry: -javaagent calls premain before the program's main, an attach calls
 * agentmain.
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation inst) {
		start(options, inst, true);
	}

	public static void agentmain(String options, Instrumentation inst) {
		start(options, inst, false);
	}

	private static void start(String options, Instrumentation inst, boolean premain) {
		if (instrumentation != null)
			return;
		instrumentation = inst;
		AgentBoot.pre_main_start = premain;
		AgentBoot.boot(options);
	}
}
