package valvadex.agent.asm.util;

import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class AsmUtil {
	/**
	 * The local variable index of a method's first argument of the given type, or -1 when it has
	 * none.
	 */
	public static int getTypeIdx(int access, String desc, Type type) {
		int idx = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
		for (Type t : Type.getArgumentTypes(desc)) {
			if (t.equals(type))
				return idx;
			idx += t.getSize();
		}
		return -1;
	}
}
