/*
 * Wraps a method so that each call is traced by TraceHttpc. On entry it calls
 * ForJdkHttpClient11.enterSend, packs local slots 1 and 2 into an Object[2], and calls startHttpc
 * with the class, method, descriptor, this and that array, keeping the returned handle in a new
 * local. Every ARETURN then calls exitSend and endHttpc with the handle and the return value. A
 * catch-all handler appended in visitMaxs does the same with the thrown Throwable and then
 * rethrows it. The method must be an instance method whose first two parameters are references,
 * because slots 0 to 2 are loaded as references.
 */
package valvadex.agent.instrumentation.jdkhttpclient.adapter;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.httpc.ForJdkHttpClient11;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * HttpClientImpl 메서드에 삽입되는 TraceHttpc.startHttpc() / endHttpc() 호출 코드
 */
public class JdkHttpClientSendAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String TRACE_CLASS = TraceHttpc.class.getName().replace('.', '/');
    private static final String START_METHOD = "startHttpc";
    private static final String START_DESC = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String END_METHOD = "endHttpc";
    private static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

    private static final String FOR_CLASS = ForJdkHttpClient11.class.getName().replace('.', '/');
    private static final String ENTER_SEND = "enterSend";
    private static final String EXIT_SEND = "exitSend";
    private static final String DEPTH_DESC = "()V";

    private final String className;
    private final String methodName;
    private final String methodDesc;

    /**
     * These slots come from newLocal, so LocalVariablesSorter remaps the original method's locals
     * around them. auxIdx holds the return value on the normal path and the Throwable in the
     * handler.
     */
    private int statIdx;
    private int arrVarIdx;
    private int auxIdx;

    /**
     * Placed after the startHttpc call, so a throw from the entry code is not caught by the
     * handler; the protected range runs from here to the handler label and covers the whole
     * original body.
     */
    private final Label startFinally = new Label();

    public JdkHttpClientSendAdapter(int access, String descriptor,
                                     MethodVisitor mv, String className,
                                     String methodName, String methodDesc) {
        super(IASM.API, access, descriptor, mv);
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    @Override
    public void visitCode() {
        mv.visitCode();

        arrVarIdx = newLocal(Type.getType("[Ljava/lang/Object;"));
        statIdx = newLocal(Type.getType(Object.class));
        auxIdx = newLocal(Type.getType(Object.class));

        // call enterSend()
        mv.visitMethodInsn(INVOKESTATIC, FOR_CLASS, ENTER_SEND, DEPTH_DESC, false);

        // load arguments:
        // 1st: HttpRequest
        // 2nd: HttpResponse.BodyHandler
        mv.visitInsn(ICONST_2);
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        mv.visitVarInsn(ASTORE, arrVarIdx);

        mv.visitVarInsn(ALOAD, arrVarIdx);
        mv.visitInsn(ICONST_0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitInsn(AASTORE);

        mv.visitVarInsn(ALOAD, arrVarIdx);
        mv.visitInsn(ICONST_1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitInsn(AASTORE);

        // String className, String methodName, String methodDesc, Object request, Object[] params
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);

        // object : this
        mv.visitVarInsn(ALOAD, 0);
        // params
        mv.visitVarInsn(ALOAD, arrVarIdx);

        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, START_METHOD, START_DESC, false);

        // store return value
        mv.visitVarInsn(ASTORE, statIdx);

        mv.visitLabel(startFinally);
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            capReturn();
        }
        mv.visitInsn(opcode);
    }

    /**
     * Runs with the return value on top of the stack and must leave it there. The value is stored,
     * reloaded for the pending ARETURN, and a second copy from auxIdx is passed to endHttpc.
     */
    private void capReturn() {
        // store return value
        mv.visitVarInsn(ASTORE, auxIdx);

        // reload return value for ARETURN, then call exitSend()
        mv.visitVarInsn(ALOAD, auxIdx);
        mv.visitMethodInsn(INVOKESTATIC, FOR_CLASS, EXIT_SEND, DEPTH_DESC, false);

        // endHttpc(stats, returnValue, null)
        mv.visitVarInsn(ALOAD, statIdx);
        mv.visitVarInsn(ALOAD, auxIdx);
        mv.visitInsn(ACONST_NULL); // no throwable
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, END_METHOD, END_DESC, false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // A null type catches any Throwable. visitMaxs comes after the last instruction, so the
        // handler code lands after the original body and its range spans every original
        // instruction.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);

        // on throwable
        mv.visitInsn(DUP);
        mv.visitVarInsn(ASTORE, auxIdx);

        // call exitSend()
        mv.visitMethodInsn(INVOKESTATIC, FOR_CLASS, EXIT_SEND, DEPTH_DESC, false);

        // endHttpc(stats, null, throwable)
        mv.visitVarInsn(ALOAD, statIdx);
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ALOAD, auxIdx);
        mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, END_METHOD, END_DESC, false);

        // rethrow
        mv.visitVarInsn(ALOAD, auxIdx);
        mv.visitInsn(ATHROW);

        super.visitMaxs(maxStack + 8, maxLocals);
    }
}
