package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The hook of a prepared statement's execute().
 */
public class PsExecute extends JdbcAsm.Execute {
	public PsExecute(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv, name, false);
	}
}
