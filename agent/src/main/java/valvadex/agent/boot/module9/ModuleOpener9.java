package valvadex.agent.boot.module9;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * JDK 9 and later: opens java.base's java.lang package to the agent's module.
 */
public class ModuleOpener9 {
	public static void openJavaLangToAgent(Instrumentation inst) {
		Module agent = ModuleOpener9.class.getModule();
		Map<String, Set<Module>> opens = Collections.singletonMap("java.lang", Collections.singleton(agent));
		inst.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(),
				Collections.<String, Set<Module>>emptyMap(), opens, Collections.<Class<?>>emptySet(),
				Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
	}
}
