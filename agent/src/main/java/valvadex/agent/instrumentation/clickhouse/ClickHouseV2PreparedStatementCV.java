package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A prepared statement of the com.clickhouse.jdbc driver, hooked as one of JDBCPreparedStatementASM.
 * Only PreparedStatementImpl gets the _wsqlparam_ field; its subclass WriterStatementImpl keeps
 * the one it inherits, which the superclass's constructor fills, so its own setters are not hooked.
 */
class ClickHouseV2PreparedStatementCV extends JDBCPreparedStatementASM.PstmtCV {
	ClickHouseV2PreparedStatementCV(ClassVisitor cv, String className) {
		super(cv, ConfHook.sqlparam_field_enabled && className.endsWith("/PreparedStatementImpl"));
	}
}
