package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.PsClearParametersMV;
import valvadex.agent.asm.jdbc.PsCloseMV;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteBatch;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsExecuteUpdate;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;
import valvadex.util.StringUtil;

/**
 * The JDBC prepared statements (oracle/jdbc/driver/OraclePreparedStatement while
 * hook_oracle_pstmt_enabled, and the classes of hook_jdbc_pstmt_classes) and result sets (the
 * classes of hook_jdbc_rs_classes), while hook_dbsql_enabled. A prepared statement gets the
 * _wsqlparam_ field, unless sqlparam_field_enabled is off or it is in noField, which its
 * constructor fills with its SQL text and its setters with its parameters; its executes are SQL
 * steps. A result set's next() counts the rows fetched.
 */
public class JDBCPreparedStatementASM extends IASM {
	/**
	 * The prepared statements, by internal name, that get no _wsqlparam_ field:
	 * hook_jdbc_pstmt_nofield_classes.
	 */
	public static final HashSet<String> noField = names(ConfHook.hook_jdbc_pstmt_nofield_classes);
	private final HashSet<String> pstmt = names(ConfHook.hook_jdbc_pstmt_classes);
	private final HashSet<String> rs = names(ConfHook.hook_jdbc_rs_classes);

	public JDBCPreparedStatementASM() {
		if (ConfHook.hook_oracle_pstmt_enabled)
			pstmt.add(JDBCOracleWrapperASM.PSTMT_INNER);
	}

	private static HashSet<String> names(String classes) {
		HashSet<String> set = new HashSet<String>();
		for (String c : StringUtil.tokenizer(classes, ","))
			set.add(c.replace('.', '/'));
		return set;
	}

	public void reserved(ReservedSet set) {
		set.addClass(pstmt);
		set.addClass(rs);
	}

	/**
	 * The field rule matches JDBCOracleWrapperASM.computeInjectField, since the Oracle wrappers
	 * read the field of their inner OraclePreparedStatement.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled)
			return cv;
		Logger.println("BCI", "jdbc " + className);
		if (rs.contains(className))
			return new RsCV(cv);
		return new PstmtCV(cv, ConfHook.sqlparam_field_enabled && !noField.contains(className));
	}

	public static class PstmtCV extends ClassVisitor implements Opcodes {
		private final boolean field;
		private String owner;

		public PstmtCV(ClassVisitor cv, boolean field) {
			super(API, cv);
			this.field = field;
		}

		public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
			super.visit(version, access, name, sig, superName, interfaces);
			owner = name;
			if (field)
				super.visitField(ACC_PUBLIC, "_wsqlparam_", JdbcAsm.SQLPARAM, null, null).visitEnd();
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if ("<init>".equals(name))
				return field ? new InitMV(mv, owner, AsmUtil.getTypeIdx(access, desc, Type.getType(String.class))) : mv;
			if ("clearParameters".equals(name) && "()V".equals(desc))
				return field ? new PsClearParametersMV(access, desc, mv, owner) : mv;
			if ("close".equals(name) && "()V".equals(desc))
				return new PsCloseMV(access, desc, mv, owner);
			String set = PsSetMV.getSetSignature(owner, name);
			if (set != null)
				return field && desc.startsWith(set) ? new PsSetMV(access, name, desc, mv, owner) : mv;
			if (desc.startsWith("()")) {
				if ("execute".equals(name) && desc.endsWith("Z"))
					return new PsExecute(access, desc, mv, owner, name);
				if ("executeUpdate".equals(name) && desc.endsWith("I"))
					return new PsExecuteUpdate(access, desc, mv, owner, name);
				if ("executeQuery".equals(name) && desc.endsWith("Ljava/sql/ResultSet;"))
					return new PsExecuteQuery(access, desc, mv, owner, name);
				if ("executeBatch".equals(name) && desc.endsWith("[I"))
					return new PsExecuteBatch(access, desc, mv, owner, name);
			} else if (desc.startsWith("(Ljava/lang/String;)")) {
				if ("execute".equals(name) && desc.endsWith("Z"))
					return new StExecute(access, desc, mv, owner, name);
				if ("executeUpdate".equals(name) && desc.endsWith("I"))
					return new StExecuteUpdate(access, desc, mv, owner, name);
				if ("executeQuery".equals(name) && desc.endsWith("Ljava/sql/ResultSet;"))
					return new StExecuteQuery(access, desc, mv, owner, name);
			}
			return mv;
		}
	}

	/**
	 * At each return of a constructor: TraceSQL.stmtInit(this), then, when it takes a String (the
	 * SQL text), TraceSQL.prepare(this, this._wsqlparam_, sql).
	 */
	static class InitMV extends MethodVisitor implements Opcodes {
		private final String owner;
		private final int sqlIdx;

		InitMV(MethodVisitor mv, String owner, int sqlIdx) {
			super(API, mv);
			this.owner = owner;
			this.sqlIdx = sqlIdx;
		}

		public void visitInsn(int opcode) {
			if (opcode == RETURN) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "stmtInit", "(Ljava/lang/Object;)V", false);
				if (sqlIdx >= 0) {
					mv.visitVarInsn(ALOAD, 0);
					mv.visitVarInsn(ALOAD, 0);
					mv.visitFieldInsn(GETFIELD, owner, "_wsqlparam_", JdbcAsm.SQLPARAM);
					mv.visitVarInsn(ALOAD, sqlIdx);
					mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "prepare", "(Ljava/lang/Object;" + JdbcAsm.SQLPARAM + "Ljava/lang/String;)V", false);
				}
			}
			mv.visitInsn(opcode);
		}
	}

	/**
	 * next(): TraceSQL.rsnext(this, what it returned).
	 */
	public static class RsCV extends ClassVisitor {
		public RsCV(ClassVisitor cv) {
			super(API, cv);
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (!"next".equals(name) || !"()Z".equals(desc))
				return mv;
			return new AdviceAdapter(API, mv, access, name, desc) {
				protected void onMethodExit(int opcode) {
					if (opcode == IRETURN) {
						dup();
						loadThis();
						swap();
						visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "rsnext", "(Ljava/lang/Object;Z)V", false);
					}
				}
			};
		}
	}
}
