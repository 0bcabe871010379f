package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Oracle JDBC {@code OracleCallableStatementWrapper}: rewritten as the prepared-statement wrapper
 * it extends, whose hooks it shares; its methods of named parameters are left as they are.
 */
class OracleCstmtWrapperCV extends OraclePstmtWrapperCV {
	OracleCstmtWrapperCV(ClassVisitor cv, String innerType) {
		super(cv, innerType);
	}
}
