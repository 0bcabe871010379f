package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a prepared statement's executeBatch().
 */
public class PsExecuteBatch extends JdbcAsm.Execute {
	public PsExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, false);
	}
}
