package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * What the JDBC method visitors share: TraceSQL's name, and the execute hook.
 */
public class JdbcAsm {
	public static final String TRACE_SQL = "valvadex/agent/trace/sql/TraceSQL";
	public static final String SQLPARAM = "Lvalvadex/agent/trace/SqlParameter;";

	/**
	 * An execute method calls TraceSQL.start(this), or start(this, sql) for the Statement forms
	 * whose argument is the SQL text, and at its end TraceSQL.end with what it returned, boxed, or
	 * with what it threw, which it then throws on.
	 */
	static class Execute extends AdviceAdapter {
		private static final String END = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
		private final boolean sqlArg;
		private final Label start = new Label();
		private int stat;

		Execute(int access, String desc, MethodVisitor mv, String name, boolean sqlArg) {
			super(IASM.API, mv, access, name, desc);
			this.sqlArg = sqlArg;
		}

		protected void onMethodEnter() {
			loadThis();
			if (sqlArg) {
				loadArg(0);
				visitMethodInsn(INVOKESTATIC, TRACE_SQL, "start", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
			} else {
				visitMethodInsn(INVOKESTATIC, TRACE_SQL, "start", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
			}
			stat = newLocal(Type.getType(Object.class));
			storeLocal(stat);
			visitLabel(start);
		}

		protected void onMethodExit(int opcode) {
			if (opcode == ATHROW)
				return;
			dup();
			valueOf(getReturnType());
			loadLocal(stat);
			swap();
			visitInsn(ACONST_NULL);
			visitMethodInsn(INVOKESTATIC, TRACE_SQL, "end", END, false);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
			visitLabel(handler);
			dup();
			loadLocal(stat);
			swap();
			visitInsn(ACONST_NULL);
			swap();
			visitMethodInsn(INVOKESTATIC, TRACE_SQL, "end", END, false);
			throwException();
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
