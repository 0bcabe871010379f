package valvadex.agent.asm.weaving;

import java.lang.reflect.Method;
import java.util.Map;

import valvadex.agent.boot.ModuleOpener;

/**
 * Defines classes of the agent's own in a program's class loader, so that classes it loads can
 * call them. ClassLoader.defineClass is protected: java.lang is opened to the agent for it.
 */
public class AddNewClass {
	/**
	 * classes: dotted name to class file bytes. A class the loader already has is skipped; the
	 * others are defined in turn, each after those it may need, as the map's order gives.
	 */
	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) throws Exception {
		ModuleOpener.open();
		Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
		Method find = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
		define.setAccessible(true);
		find.setAccessible(true);
		for (Map.Entry<String, byte[]> e : classes.entrySet()) {
			if (find.invoke(loader, e.getKey()) == null)
				define.invoke(loader, e.getKey(), e.getValue(), 0, e.getValue().length);
		}
	}
}
