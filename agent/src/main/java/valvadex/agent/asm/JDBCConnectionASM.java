package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.sql.DBType;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StringUtil;

/**
 * The JDBC connection hooks. The connect of a class that implements java.sql.Driver hands the
 * connection it opened to TraceSQL.dbcOpen and returns what that gives (hook_dbopen_enabled). The
 * nativeSQL of a connection class answers the texts of AsmSQL through TraceSQL.nativeSQL
 * (hook_db_native_enabled): the classes of hook_connection_native_classes and, while
 * hook_connection_native_default_enabled, those of the drivers whose session id DBSidUtil reads.
 */
public class JDBCConnectionASM extends IASM {
	static final String DRIVER = "java/sql/Driver";
	static final String CONNECT_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";
	private final HashSet<String> nativeClasses = new HashSet<String>();

	public JDBCConnectionASM() {
		if (!ConfHook.hook_db_native_enabled)
			return;
		if (ConfHook.hook_connection_native_default_enabled) {
			for (String c : new String[] { "org/postgresql/jdbc/PgConnection", "oracle/jdbc/driver/PhysicalConnection",
					"com/mysql/cj/jdbc/ConnectionImpl", "com/mysql/jdbc/ConnectionImpl",
					"software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ConnectionImpl",
					"com/microsoft/sqlserver/jdbc/SQLServerConnection" })
				nativeClasses.add(c);
		}
		for (String c : StringUtil.tokenizer(ConfHook.hook_connection_native_classes, ","))
			nativeClasses.add(c.replace('.', '/'));
	}

	public void reserved(ReservedSet set) {
		if (ConfHook.hook_dbopen_enabled)
			set.addInterface(DRIVER);
		set.addClass(nativeClasses);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		boolean nativeSQL = nativeClasses.contains(className);
		Logger.println("BCI", (nativeSQL ? "jdbc-native " : "jdbc-connect ") + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0)
					return mv;
				if (nativeSQL && "nativeSQL".equals(name) && "(Ljava/lang/String;)Ljava/lang/String;".equals(desc))
					return new NativeSQLMV(mv, DBType.getType(className));
				if (!nativeSQL && "connect".equals(name) && CONNECT_DESC.equals(desc))
					return new ConnectMV(mv);
				return mv;
			}
		};
	}

	/**
	 * Each return gives TraceSQL.dbcOpen(the connection) instead.
	 */
	static class ConnectMV extends MethodVisitor implements Opcodes {
		ConnectMV(MethodVisitor mv) {
			super(API, mv);
		}

		public void visitInsn(int opcode) {
			if (opcode == ARETURN) {
				mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "dbcOpen", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
				mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
			}
			mv.visitInsn(opcode);
		}
	}

	/**
	 * At the start: a text that TraceSQL.nativeSQL answers is returned at once.
	 */
	static class NativeSQLMV extends MethodVisitor implements Opcodes {
		private final int dbtype;

		NativeSQLMV(MethodVisitor mv, int dbtype) {
			super(API, mv);
			this.dbtype = dbtype;
		}

		public void visitCode() {
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitLdcInsn(dbtype);
			mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "nativeSQL", "(Ljava/lang/Object;Ljava/lang/String;I)Ljava/lang/String;", false);
			mv.visitInsn(DUP);
			Label own = new Label();
			mv.visitJumpInsn(IFNULL, own);
			mv.visitInsn(ARETURN);
			mv.visitLabel(own);
			mv.visitInsn(POP);
		}
	}
}
