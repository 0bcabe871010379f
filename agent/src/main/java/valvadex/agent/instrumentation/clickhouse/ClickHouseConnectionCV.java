package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A connection of either driver: prepareStatement(String sql, ...) links the statement it returns
 * to the SQL text.
 */
class ClickHouseConnectionCV extends ClassVisitor {
	ClickHouseConnectionCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("prepareStatement".equals(name) && desc.startsWith("(Ljava/lang/String;"))
			return new ClickHousePrepareStatementAdapter(mv, access, name, desc);
		return mv;
	}
}
