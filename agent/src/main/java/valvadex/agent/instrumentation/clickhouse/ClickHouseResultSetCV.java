package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A result set of either driver: next() counts the rows fetched.
 */
class ClickHouseResultSetCV extends JDBCPreparedStatementASM.RsCV {
	ClickHouseResultSetCV(ClassVisitor cv, String className) {
		super(cv);
	}
}
