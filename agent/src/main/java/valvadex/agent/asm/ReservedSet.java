package valvadex.agent.asm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;

/**
 * The classes an instrumentation takes, by internal name or by a directly declared interface.
 */
public class ReservedSet {
	private final Set<String> classes = new HashSet<String>();
	private final Set<String> interfaces = new HashSet<String>();

	public void addClass(String name) {
		classes.add(name);
	}

	public void addClass(Collection<String> names) {
		classes.addAll(names);
	}

	public void addInterface(String name) {
		interfaces.add(name);
	}

	public boolean isReserved(ClassDesc cd) {
		if (classes.contains(cd.name))
			return true;
		if (cd.interfaces != null) {
			for (String i : cd.interfaces) {
				if (interfaces.contains(i))
					return true;
			}
		}
		return false;
	}
}
