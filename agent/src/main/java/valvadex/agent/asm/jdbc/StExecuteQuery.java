package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a statement's executeQuery(String sql).
 */
public class StExecuteQuery extends JdbcAsm.Execute {
	public StExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, true);
	}
}
