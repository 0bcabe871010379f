/*
 * Times executeUpdate and executeLargeUpdate on a prepared statement class that holds a
 * parsedStmts array. On entry it reads the first parsed statement's SQL, treating any failure as a
 * null SQL, and starts a step with ClickHouseTrace.startExecuteUpdate(this, sql). Int and long
 * returns report the update count through endExecuteUpdate. visitMaxs wraps the rest of the body
 * in a catch-all handler that calls endExecuteUpdateError and rethrows.
 */
package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

class ClickHouseExecuteUpdateAdapter extends AdviceAdapter {
    private static final String TRACE_CLASS = "valvadex/agent/instrumentation/clickhouse/ClickHouseTrace";
    /**
     * Internal name of the class being rewritten, used as the owner in the GETFIELD of
     * parsedStmts.
     */
    private final String owner;
    private int statIdx;
    private int sqlIdx;
    private final Label body = new Label();

    ClickHouseExecuteUpdateAdapter(MethodVisitor mv, int access, String name, String desc,
            String owner) {
        super(IASM.API, mv, access, name, desc);
        this.owner = owner;
    }

    @Override
    protected void onMethodEnter() {
        // String sql = null;
        // try { sql = parsedStmts[0].getSQL(); } catch (Throwable e) { }
        sqlIdx = newLocal(Type.getType(String.class));
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ASTORE, sqlIdx);

        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label catchAll = new Label();
        Label afterCatch = new Label();

        mv.visitTryCatchBlock(tryStart, tryEnd, catchAll, "java/lang/Throwable");
        mv.visitLabel(tryStart);

        // this.parsedStmts[0].getSQL()
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, owner, "parsedStmts",
                "[Lcom/clickhouse/jdbc/parser/ClickHouseSqlStatement;");
        mv.visitInsn(ICONST_0);
        // A null or empty parsedStmts makes AALOAD throw. The catch-all below turns that into a
        // null SQL instead of a failed update.
        mv.visitInsn(AALOAD);

        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/jdbc/parser/ClickHouseSqlStatement", "getSQL",
                "()Ljava/lang/String;", false);
        mv.visitVarInsn(ASTORE, sqlIdx);

        mv.visitLabel(tryEnd);
        mv.visitJumpInsn(GOTO, afterCatch);

        mv.visitLabel(catchAll);
        mv.visitInsn(POP);

        mv.visitLabel(afterCatch);

        // Object stat = ClickHouseTrace.startExecuteUpdate(this, sql)
        statIdx = newLocal(Type.getType(Object.class));
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, sqlIdx);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "startExecuteUpdate",
                "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
        mv.visitVarInsn(ASTORE, statIdx);
        // The protected range starts only after stat is stored, so endExecuteUpdateError never
        // receives an unassigned handle. A throw from startExecuteUpdate itself goes straight to
        // the caller.
        mv.visitLabel(body);
    }

    @Override
    protected void onMethodExit(int opcode) {
        // A throw, explicit or from a callee, is reported by the handler that visitMaxs adds.
        if (opcode == IRETURN) {
            // Stack: int
            mv.visitInsn(DUP);
            // DUP left a copy of the count for endExecuteUpdate, so the original int is still
            // returned.
            mv.visitVarInsn(ALOAD, statIdx);
            mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "endExecuteUpdate",
                    "(ILjava/lang/Object;)V", false);
        } else if (opcode == LRETURN) {
            // Stack: long, narrowed to int for the trace call
            mv.visitInsn(DUP2);
            // L2I keeps the low 32 bits, so 5000000000L is reported as 705032704. The long
            // returned to the caller is unchanged.
            mv.visitInsn(L2I);

            mv.visitVarInsn(ALOAD, statIdx);
            mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "endExecuteUpdate",
                    "(ILjava/lang/Object;)V", false);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label handler = new Label();
        // This is added after all original code, so the range from body to handler covers the
        // whole body. The handler code is written straight to mv.
        mv.visitTryCatchBlock(body, handler, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        // DUP, ALOAD and SWAP leave throwable, stat, throwable. The call takes stat and the top
        // throwable, and ATHROW rethrows the copy below them.
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, statIdx);
        mv.visitInsn(SWAP);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "endExecuteUpdateError",
                "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }
}
