/*
 * Instruments prepared statement constructors so that each new statement is registered with the
 * SQL tracer. Before every return it calls stmtInit(this). When the constructor takes a
 * ClickHouseSqlStatement and the parameter field is enabled, it also makes sure _wsqlparam_ holds
 * a SqlParameter and calls prepare(this, field, statement.getSQL()).
 */
package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ClickHousePsInitMV extends LocalVariablesSorter implements Opcodes {

    private final static String TRACESQL = JdbcAsm.TRACE_SQL;
    private final String owner;
    /**
     * Slot of the constructor's ClickHouseSqlStatement parameter as found by AsmUtil.getTypeIdx; a
     * negative value means there is none, and the SQL part is then skipped. LocalVariablesSorter
     * leaves argument slots where they are, so the index can be used as is.
     */
    private final int sqlIdx;

    ClickHousePsInitMV(int access, String desc, MethodVisitor mv, String owner) {
        super(IASM.API, access, desc, mv);
        this.owner = owner;
        this.sqlIdx = AsmUtil.getTypeIdx(access, desc, Type.getType("Lcom/clickhouse/jdbc/parser/ClickHouseSqlStatement;"));
    }

    @Override
    public void visitInsn(int opcode) {
        // IRETURN through RETURN spans all six return opcodes, so every normal exit is hooked. A
        // constructor only ever uses RETURN, and exits by throw are not hooked.
        if (opcode >= IRETURN && opcode <= RETURN) {
            // TRACESQL.stmtInit(this)
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "stmtInit", "(Ljava/lang/Object;)V", false);

            if (sqlIdx >= 0 && ConfHook.sqlparam_field_enabled) {
                // initialize _wsqlparam_ if null
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, owner, "_wsqlparam_", "Lvalvadex/agent/trace/SqlParameter;");
                Label ignore = new Label();
                // A SqlParameter already in the field is kept; a new one is created only when the
                // field is null.
                mv.visitJumpInsn(IFNONNULL, ignore);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitTypeInsn(NEW, Type.getInternalName(SqlParameter.class));
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(SqlParameter.class), "<init>", "()V", false);
                mv.visitFieldInsn(PUTFIELD, owner, "_wsqlparam_", "Lvalvadex/agent/trace/SqlParameter;");
                mv.visitLabel(ignore);

                // TRACESQL.prepare(this, _wsqlparam_, sqlStatement.getSQL())
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, owner, "_wsqlparam_", "Lvalvadex/agent/trace/SqlParameter;");
                // The parameter slot is read at exit, so it holds whatever value the constructor
                // body left in it.
                mv.visitVarInsn(ALOAD, sqlIdx);
                mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/jdbc/parser/ClickHouseSqlStatement", "getSQL", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "prepare", "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;Ljava/lang/String;)V", false);
            }
        }
        mv.visitInsn(opcode);
    }
}
