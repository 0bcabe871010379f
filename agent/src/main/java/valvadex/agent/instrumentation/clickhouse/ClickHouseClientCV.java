package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The client's ClickHouseClientBuilder$Agent, which every request of the com.clickhouse.jdbc.internal
 * driver goes through: execute(ClickHouseRequest).
 */
class ClickHouseClientCV extends ClassVisitor {
	ClickHouseClientCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("execute".equals(name) && desc.startsWith("(Lcom/clickhouse/client/ClickHouseRequest;)"))
			return new ClickHouseClientExecuteMV(access, desc, mv);
		return mv;
	}
}
