package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a prepared statement's executeUpdate().
 */
public class PsExecuteUpdate extends JdbcAsm.Execute {
	public PsExecuteUpdate(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, false);
	}
}
