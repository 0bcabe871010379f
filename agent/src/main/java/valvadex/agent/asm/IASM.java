package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One instrumentation: the classes it takes, and the visitor that rewrites one of them.
 */
public abstract class IASM {
	public static final int API = Opcodes.ASM9;

	public abstract void reserved(ReservedSet set);

	/**
	 * Returns cv itself when this class is left as it is.
	 */
	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}
