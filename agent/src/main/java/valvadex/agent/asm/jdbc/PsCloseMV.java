package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a statement's close(): as clearParameters, its parameters are gone, so that a
 * statement reused from a cache starts without them.
 */
public class PsCloseMV extends PsClearParametersMV {
	public PsCloseMV(int access, String desc, MethodVisitor mv, String owner) {
		super(access, desc, mv, owner);
	}
}
