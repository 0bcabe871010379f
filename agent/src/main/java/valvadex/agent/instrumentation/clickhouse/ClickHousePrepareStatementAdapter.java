/*
 * Reports each prepared SQL string together with the object a method returns, by calling
 * ClickHouseTrace.prepareSql(result, sql) just before every normal return.
 */
package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

class ClickHousePrepareStatementAdapter extends AdviceAdapter {
    private static final String TRACE_CLASS = "valvadex/agent/instrumentation/clickhouse/ClickHouseTrace";

    ClickHousePrepareStatementAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(IASM.API, mv, access, name, desc);
    }

    @Override
    protected void onMethodEnter() {
        // no-op: wrap at exit
    }

    @Override
    protected void onMethodExit(int opcode) {
        // An exit by throw has no result, so nothing is reported.
        if (opcode == ATHROW) {
            return;
        }
        // returnValue is on top of stack
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 1); // sql parameter (arg index 1)
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "prepareSql",
                "(Ljava/lang/Object;Ljava/lang/String;)V", false);
    }
}
