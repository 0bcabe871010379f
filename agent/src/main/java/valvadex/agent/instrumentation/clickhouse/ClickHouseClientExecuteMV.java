/*
 * Wraps a client call that takes a ClickHouseRequest in slot 1 so that each call is reported as a
 * trace step. visitCode emits a prologue that reads the first statement, host, port and database
 * from the request and passes them to ClickHouseTrace.startNativeExecute, keeping the returned
 * handle in a new local. Any throw inside that prologue is swallowed, so the handle stays null and
 * the original code still runs. Each ARETURN is preceded by endNativeExecute(handle), and
 * visitMaxs appends a catch-all handler over the original body that calls endNativeExecuteError
 * and rethrows.
 */
package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ClickHouseClientExecuteMV extends LocalVariablesSorter implements Opcodes {
    private static final String TRACE_CLASS = "valvadex/agent/instrumentation/clickhouse/ClickHouseTrace";
    /**
     * Slot of the handle returned by startNativeExecute. It is assigned in visitCode and read by
     * visitInsn and visitMaxs, so visitCode has to run before either of them.
     */
    private int statIdx;
    /**
     * Marks the first instruction after the prologue. The error handler's range starts here, so a
     * failure inside the prologue is not reported as a failed call.
     */
    private final Label body = new Label();

    ClickHouseClientExecuteMV(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    public void visitCode() {
        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label catchAll = new Label();
        Label afterCatch = new Label();

        int sqlIdx = newLocal(Type.getType(String.class));
        int hostIdx = newLocal(Type.getType(String.class));
        int portIdx = newLocal(Type.INT_TYPE);
        int dbIdx = newLocal(Type.getType(String.class));
        statIdx = newLocal(Type.getType(Object.class));

        // Storing null before the try defines the handle on every path, including the one where
        // the prologue throws before startNativeExecute runs. The verifier rejects a later load of
        // a local that may be unassigned.
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ASTORE, statIdx);

        mv.visitTryCatchBlock(tryStart, tryEnd, catchAll, "java/lang/Throwable");
        mv.visitLabel(tryStart);

        // sql = ClickHouseTrace.extractFirstStatement(request.getStatements(false)), without the
        // request's settings as SET statements
        mv.visitVarInsn(ALOAD, 1);
        mv.visitInsn(ICONST_0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/client/ClickHouseRequest", "getStatements",
                "(Z)Ljava/util/List;", false);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "extractFirstStatement",
                "(Ljava/lang/Object;)Ljava/lang/String;", false);
        mv.visitVarInsn(ASTORE, sqlIdx);

        // server = request.getServer()
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/client/ClickHouseRequest", "getServer",
                "()Lcom/clickhouse/client/ClickHouseNode;", false);
        int serverIdx = newLocal(Type.getType(Object.class));
        mv.visitVarInsn(ASTORE, serverIdx);

        // host = server.getHost()
        mv.visitVarInsn(ALOAD, serverIdx);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/client/ClickHouseNode", "getHost",
                "()Ljava/lang/String;", false);
        mv.visitVarInsn(ASTORE, hostIdx);

        // port = server.getPort()
        mv.visitVarInsn(ALOAD, serverIdx);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/client/ClickHouseNode", "getPort", "()I", false);
        mv.visitVarInsn(ISTORE, portIdx);

        // database = server.getDatabase().orElse(null)
        mv.visitVarInsn(ALOAD, serverIdx);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/clickhouse/client/ClickHouseNode", "getDatabase",
                "()Ljava/util/Optional;", false);
        // orElse(null) turns an empty Optional into a null database name. The CHECKCAST restores
        // the String type, because orElse is declared to return Object.
        mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/Optional", "orElse",
                "(Ljava/lang/Object;)Ljava/lang/Object;", false);
        mv.visitTypeInsn(CHECKCAST, "java/lang/String");
        mv.visitVarInsn(ASTORE, dbIdx);

        // stat = ClickHouseTrace.startNativeExecute(sql, host, port, db)
        mv.visitVarInsn(ALOAD, sqlIdx);
        mv.visitVarInsn(ALOAD, hostIdx);
        mv.visitVarInsn(ILOAD, portIdx);
        mv.visitVarInsn(ALOAD, dbIdx);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "startNativeExecute",
                "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)Ljava/lang/Object;", false);
        mv.visitVarInsn(ASTORE, statIdx);

        mv.visitLabel(tryEnd);
        mv.visitJumpInsn(GOTO, afterCatch);

        mv.visitLabel(catchAll);
        // The handler starts with the Throwable on the stack. POP drops it, so a failure while
        // reading the request or starting the step never reaches the caller.
        mv.visitInsn(POP);

        mv.visitLabel(afterCatch);
        mv.visitLabel(body);

        mv.visitCode();
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // A throw, explicit or from a callee, ends the step here and is rethrown.
        Label handler = new Label();
        // visitMaxs comes after every original instruction, so the range from body to handler
        // covers the whole original body. The handler code is placed right after that range.
        mv.visitTryCatchBlock(body, handler, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        // Stack trace: throwable → throwable, throwable → throwable, throwable, stat → throwable,
        // stat, throwable. The call consumes the top two values, and ATHROW rethrows the remaining
        // copy.
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, statIdx);
        mv.visitInsn(SWAP);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "endNativeExecuteError",
                "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
        mv.visitInsn(ATHROW);
        // The prologue pushes up to four values at once (startNativeExecute's arguments) and adds
        // six one-slot locals, so both limits are raised.
        mv.visitMaxs(maxStack + 4, maxLocals + 8);
    }

    @Override
    public void visitInsn(int opcode) {
        // Only ARETURN is hooked, so success is reported just for methods that return an object.
        // The handle is pushed above the return value and consumed by the call, which leaves the
        // return value in place.
        if (opcode == ARETURN) {
            mv.visitVarInsn(ALOAD, statIdx);
            mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, "endNativeExecute",
                    "(Ljava/lang/Object;)V", false);
        }
        mv.visitInsn(opcode);
    }
}
