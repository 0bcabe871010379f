package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a prepared statement's executeQuery().
 */
public class PsExecuteQuery extends JdbcAsm.Execute {
	public PsExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, false);
	}
}
