package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a statement's executeBatch(String sql).
 */
public class StExecuteBatch extends JdbcAsm.Execute {
	public StExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, true);
	}
}
