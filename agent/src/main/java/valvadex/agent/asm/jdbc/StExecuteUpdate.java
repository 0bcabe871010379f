package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a statement's executeUpdate(String sql).
 */
public class StExecuteUpdate extends JdbcAsm.Execute {
	public StExecuteUpdate(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, true);
	}
}
