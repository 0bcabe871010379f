package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The hook of a prepared statement's clearParameters(): TraceSQL.clear(this) at its start.
 */
public class PsClearParametersMV extends MethodVisitor implements Opcodes {
	public PsClearParametersMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, mv);
	}

	public void visitCode() {
		super.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "clear", "(Ljava/lang/Object;)V", false);
	}
}
