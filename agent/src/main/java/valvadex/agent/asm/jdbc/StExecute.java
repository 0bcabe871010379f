package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a statement's execute(String sql).
 */
public class StExecute extends JdbcAsm.Execute {
	public StExecute(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, true);
	}
}
