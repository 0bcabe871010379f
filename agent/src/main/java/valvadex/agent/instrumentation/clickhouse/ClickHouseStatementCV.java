package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A statement of either driver: its execute methods are SQL steps, hooked as a prepared statement
 * of JDBCPreparedStatementASM without the _wsqlparam_ field.
 */
class ClickHouseStatementCV extends JDBCPreparedStatementASM.PstmtCV {
	ClickHouseStatementCV(ClassVisitor cv, String className) {
		super(cv, false);
	}
}
